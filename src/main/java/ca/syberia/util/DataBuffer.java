package ca.syberia.util;

import ca.syberia.util.progress.ProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes read from a stream: a known number of them, or all of the stream.
 */
public class DataBuffer {

	private static final int CHUNK_SIZE = 8192;

	private final byte[] m_buffer;

	/**
	 * @param length the number of bytes to read, or -1 to read to the end of the stream
	 */
	public DataBuffer(InputStream inputStream, int length) throws IOException {
		this(inputStream, length, null, Log.VERBOSE);
	}

	/**
	 * @param length the number of bytes to read, or -1 to read to the end of the stream
	 * @param monitor told of the progress; may be null
	 * @param logVerbosity the level at which the reading is logged
	 * @throws EOFException if the stream ends before a known length is read
	 */
	public DataBuffer(InputStream inputStream, int length, ProgressMonitor monitor, int logVerbosity)
			throws IOException {
		// Any negative length, not only -1, reads to the end of the stream.
		m_buffer = length < 0 ? readAll(inputStream, monitor) : readFully(inputStream, length, monitor);
		if (monitor != null) {
			// This is called after any read, including an empty one.
			monitor.setDone(this);
		}
		// The check avoids building the message when the level is off.
		if (Log.isOn(logVerbosity)) {
			Log.report(this, 1, logVerbosity, "Read " + m_buffer.length + " bytes");
		}
	}

	/**
	 * @return the bytes read, exactly {@link #getLength()} of them
	 */
	public byte[] getBuffer() {
		return m_buffer;
	}

	public int getLength() {
		return m_buffer.length;
	}

	private byte[] readFully(InputStream inputStream, int length, ProgressMonitor monitor) throws IOException {
		// The whole array is allocated up front at the caller's length.
		byte[] buffer = new byte[length];
		if (monitor != null) {
			monitor.setNumIncrements(length);
		}
		int offset = 0;
		while (offset < length) {
			// read may return fewer bytes than asked for, so the loop continues until the length
			// is filled or the stream ends.
			int read = inputStream.read(buffer, offset, Math.min(CHUNK_SIZE, length - offset));
			if (read < 0) {
				throw new EOFException("Stream ended after " + offset + " of " + length + " bytes");
			}
			offset += read;
			if (monitor != null) {
				monitor.increment(this, read, false);
			}
		}
		return buffer;
	}

	private byte[] readAll(InputStream inputStream, ProgressMonitor monitor) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[CHUNK_SIZE];
		int read;
		// Only -1 ends the loop. The total is unknown here, so the monitor is only touched, never
		// incremented.
		while ((read = inputStream.read(chunk)) >= 0) {
			out.write(chunk, 0, read);
			if (monitor != null) {
				monitor.touch();
			}
		}
		return out.toByteArray();
	}
}
