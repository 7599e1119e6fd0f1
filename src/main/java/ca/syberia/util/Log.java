/*
 * Filters each message by comparing its level to a threshold read once when the class loads. A
 * message that passes is written as one line of level name, source, id and text, followed by any
 * stack trace. Lower numbers are more severe, so a level is on when it is at most the threshold.
 * Each message is built in a StringWriter and printed with a single call.
 */
package ca.syberia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static logging to System.err, one line a message. The threshold is INFO unless the system
 * property <code>ca.syberia.log.level</code> names another level.
 */
public final class Log {

	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int INFO = 2;
	public static final int DEBUG = 3;
	public static final int VERBOSE = 4;
	public static final int UNKNOWN = 5;

	private static final String LEVEL_PROPERTY = "ca.syberia.log.level";

	private static final String[] LEVEL_NAMES = {"ERROR", "WARNING", "INFO", "DEBUG", "VERBOSE", "UNKNOWN"};

	/**
	 * Read once, so changing the system property after the class loads has no effect.
	 */
	private static final int THRESHOLD = readThreshold();

	private Log() {
	}

	public static boolean isOn(int level) {
		// Example: with threshold INFO (2), WARNING (1) is on and DEBUG (3) is off.
		return level <= THRESHOLD;
	}

	public static boolean isError() {
		return isOn(ERROR);
	}

	public static boolean isInfo() {
		return isOn(INFO);
	}

	public static boolean isDebug() {
		return isOn(DEBUG);
	}

	public static boolean isVerbose() {
		return isOn(VERBOSE);
	}

	public static void error(Object source, int id, String message) {
		log(source, id, ERROR, message, null);
	}

	public static void error(Object source, int id, String message, Throwable throwable) {
		log(source, id, ERROR, message, throwable);
	}

	public static void warning(Object source, int id, String message) {
		log(source, id, WARNING, message, null);
	}

	public static void warning(Object source, int id, String message, Throwable throwable) {
		log(source, id, WARNING, message, throwable);
	}

	public static void info(Object source, int id, String message) {
		log(source, id, INFO, message, null);
	}

	public static void debug(Object source, int id, String message) {
		log(source, id, DEBUG, message, null);
	}

	public static void verbose(Object source, int id, String message) {
		log(source, id, VERBOSE, message, null);
	}

	public static void verbose(Object source, int id, String message, Throwable throwable) {
		log(source, id, VERBOSE, message, throwable);
	}

	public static void report(Object source, int id, int level, String message) {
		log(source, id, level, message, null);
	}

	/**
	 * @return the message with each line break turned into a space; null for null.
	 */
	public static String makeSingleLineMessage(String message) {
		if (message == null) {
			return null;
		}
		// The CRLF pair is replaced first, so it gives one space rather than two.
		return message.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
	}

	private static void log(Object source, int id, int level, String message, Throwable throwable) {
		if (!isOn(level)) {
			return;
		}
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		// Line breaks in the message become spaces so the message takes one line; a stack trace
		// still adds its own lines.
		out.println(levelName(level) + ' ' + sourceName(source) + " #" + id + ": " + makeSingleLineMessage(message));
		if (throwable != null) {
			throwable.printStackTrace(out);
		}
		out.flush();
		System.err.print(text);
		System.err.flush();
	}

	private static String levelName(int level) {
		// A level outside the name table prints as its number, so 7 prints "7".
		return level >= 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : Integer.toString(level);
	}

	/**
	 * A String is used as it is, a Class by its name, and any other object by its runtime class
	 * name.
	 */
	private static String sourceName(Object source) {
		if (source == null) {
			return "null";
		}
		if (source instanceof String) {
			return (String) source;
		}
		if (source instanceof Class) {
			return ((Class<?>) source).getName();
		}
		return source.getClass().getName();
	}

	private static int readThreshold() {
		String name = System.getProperty(LEVEL_PROPERTY);
		if (name != null) {
			for (int level = 0; level < LEVEL_NAMES.length; level++) {
				// Names match case-insensitively after trimming; "unknown" gives threshold 5,
				// which turns every named level on.
				if (LEVEL_NAMES[level].equalsIgnoreCase(name.trim())) {
					return level;
				}
			}
		}
		// A missing or unrecognized name falls back to INFO.
		return INFO;
	}
}
