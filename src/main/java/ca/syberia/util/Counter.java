/*
 * A long count kept in an AtomicLong; peek and get read the same value, and reset sets it back to
 * zero.
 */
package ca.syberia.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread-safe count.
 */
public class Counter {

	private final AtomicLong m_count = new AtomicLong();

	public void increment() {
		m_count.incrementAndGet();
	}

	public long peek() {
		return m_count.get();
	}

	public long get() {
		return m_count.get();
	}

	public void reset() {
		m_count.set(0L);
	}
}
