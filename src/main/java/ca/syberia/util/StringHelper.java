package ca.syberia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers; null-safe where they say so.
 */
public final class StringHelper {

	private StringHelper() {
	}

	/**
	 * @return the pieces between the separators, empty ones included
	 */
	public static String[] split(String string, char separator) {
		List<String> pieces = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = string.indexOf(separator, start)) >= 0) {
			pieces.add(string.substring(start, index));
			start = index + 1;
		}
		// The last piece is always added. "a,,b" gives [a, "", b], "a," gives [a, ""], and ""
		// gives [""].
		pieces.add(string.substring(start));
		return pieces.toArray(new String[pieces.size()]);
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/**
	 * @return true for null or a string of white space only
	 */
	public static boolean isBlank(String string) {
		// trim removes every character at or below a space.
		return string == null || string.trim().isEmpty();
	}

	/**
	 * @return a thread name made of the kind of thread and a name
	 */
	public static String getThreadName(String kind, String name) {
		// A null or empty name gives the kind alone. For example, ("reader", "x") gives
		// "reader-x".
		return isEmpty(name) ? kind : kind + '-' + name;
	}
}
