/*
 * Holds a reference to an array with an offset and a length checked at construction, and writes
 * only that range to a stream.
 */
package ca.syberia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A slice of a byte array, without a copy.
 */
public class ByteArray {

	private final byte[] m_bytes;
	private final int m_offset;
	private final int m_length;

	public ByteArray(byte[] bytes, int offset, int length) {
		// Example: for an array of 10, offset 4 with length 6 passes, and length 7 throws.
		if (offset < 0 || length < 0 || offset + length > bytes.length) {
			throw new IndexOutOfBoundsException(
					"offset " + offset + ", length " + length + ", array of " + bytes.length);
		}
		m_bytes = bytes;
		m_offset = offset;
		m_length = length;
	}

	public int getLength() {
		return m_length;
	}

	public void write(OutputStream out) throws IOException {
		out.write(m_bytes, m_offset, m_length);
	}
}
