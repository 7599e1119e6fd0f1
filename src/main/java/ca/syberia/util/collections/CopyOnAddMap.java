package ca.syberia.util.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that copies itself on each change, so that readers can iterate it while another thread
 * adds to it. Iterators see the map as it was when they were made and cannot remove.
 */
public class CopyOnAddMap<K, V> extends AbstractMap<K, V> {

	/**
	 * Replaced whole and never changed in place; volatile, so readers without the lock see the
	 * latest copy.
	 */
	private volatile Map<K, V> m_map = Collections.emptyMap();

	@Override
	public V get(Object key) {
		return m_map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return m_map.containsKey(key);
	}

	@Override
	public int size() {
		return m_map.size();
	}

	@Override
	public synchronized V put(K key, V value) {
		// Writers hold the lock, so two puts cannot each copy the same old map and lose one
		// another's entry.
		Map<K, V> copy = new HashMap<K, V>(m_map);
		V previous = copy.put(key, value);
		m_map = Collections.unmodifiableMap(copy);
		return previous;
	}

	@Override
	public synchronized V remove(Object key) {
		// Skips the copy when the key is absent, so removing a missing key changes nothing.
		if (!m_map.containsKey(key)) {
			return null;
		}
		Map<K, V> copy = new HashMap<K, V>(m_map);
		V previous = copy.remove(key);
		m_map = Collections.unmodifiableMap(copy);
		return previous;
	}

	@Override
	public synchronized void clear() {
		m_map = Collections.emptyMap();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// The entries of the current snapshot; the set is unmodifiable, so removal through it
		// throws.
		return m_map.entrySet();
	}
}
