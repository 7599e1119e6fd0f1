/*
 * Hex-encodes bytes two digits at a time, taking the digits from a lowercase or an uppercase
 * table.
 */
package ca.syberia.util;

/**
 * Helpers for byte arrays.
 */
public final class ByteArrayHelper {

	private static final char[] LOWER_DIGITS = "0123456789abcdef".toCharArray();
	private static final char[] UPPER_DIGITS = "0123456789ABCDEF".toCharArray();

	private ByteArrayHelper() {
	}

	/**
	 * @return two hex digits a byte
	 */
	public static String byteArrayToHexString(byte[] bytes, boolean upperCase) {
		char[] digits = upperCase ? UPPER_DIGITS : LOWER_DIGITS;
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask removes sign extension: byte -1 gives 15 for both nibbles, so "ff".
			hex.append(digits[(b >> 4) & 0x0f]);
			hex.append(digits[b & 0x0f]);
		}
		return hex.toString();
	}
}
