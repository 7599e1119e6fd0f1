package ca.syberia.util;

import java.util.concurrent.TimeUnit;

/**
 * Elapsed time from System.nanoTime, which the wall clock does not move.
 */
public final class MonotonicTime {

	private MonotonicTime() {
	}

	public static long mark() {
		return System.nanoTime();
	}

	public static long elapsedMillis(long mark) {
		// Only differences between marks are meaningful. The subtraction stays correct even if
		// nanoTime wraps.
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mark);
	}
}
