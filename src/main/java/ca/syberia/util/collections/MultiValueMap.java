package ca.syberia.util.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of one or more values a key, keys in the order they were first added.
 */
public class MultiValueMap<K, V> {

	/**
	 * A key gets its list only on its first add, and no value is ever removed, so no list here is
	 * empty.
	 */
	private final Map<K, List<V>> m_map = new LinkedHashMap<K, List<V>>();

	public void add(K key, V value) {
		List<V> values = m_map.get(key);
		if (values == null) {
			// Starts at capacity one; the list grows when a second value comes.
			values = new ArrayList<V>(1);
			m_map.put(key, values);
		}
		values.add(value);
	}

	public Set<K> keySet() {
		return Collections.unmodifiableSet(m_map.keySet());
	}

	/**
	 * @return the first value of the key, or null if it has none
	 */
	public V get(K key) {
		List<V> values = m_map.get(key);
		// Index 0 always exists, since no list in the map is ever empty.
		return values == null ? null : values.get(0);
	}

	/**
	 * @return the values of the key in the order they were added; none if it has none
	 */
	public Iterator<V> getValues(K key) {
		List<V> values = m_map.get(key);
		// Unmodifiable view, not a copy: callers cannot remove through it.
		return values == null ? Collections.<V>emptyIterator() : Collections.unmodifiableList(values).iterator();
	}

	public boolean isMultiValue(K key) {
		List<V> values = m_map.get(key);
		return values != null && values.size() > 1;
	}
}
