/*
 * Multiplies seconds or minutes into milliseconds: 2 minutes gives 2 × 60 × 1000 = 120000.
 */
package ca.syberia.util;

/**
 * Conversions of durations to milliseconds.
 */
public final class Time {

	private Time() {
	}

	public static long secondsToMillis(long seconds) {
		return seconds * 1000L;
	}

	public static long minutesToMillis(long minutes) {
		return minutes * 60L * 1000L;
	}
}
