/*
 * Answers HTTP on a loopback port from a single daemon thread that serves one connection at a
 * time. For each connection it records the request text in m_requests, picks the reply, and then,
 * for a reply that carries a length, waits until the client closes, sends or resets before
 * releasing m_clientEnds. Tests read these two public fields from their own thread to see what was
 * sent and when the client let go. The queue of replies is only touched by the serving thread.
 * close() stops the accept loop and cuts off the connection being served.
 */
package ca.syberia.web;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A loopback HTTP server that answers each connection with the next given bytes, the last ones again and again; an answer without Content-Length ends with its connection. */
public class LoopbackHttpServer implements Closeable {

	/**
	 * SILENT and RESET are distinct empty arrays told apart by identity (==) in serve. SILENT
	 * writes nothing and then waits for the client, while RESET drops the connection.
	 */
	public static final byte[] SILENT = new byte[0];
	public static final byte[] RESET = new byte[0];
	/**
	 * Case-insensitive, with optional spaces after the colon. Used both on a request head and on a
	 * whole reply.
	 */
	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length: *(\\d+)");

	/**
	 * Request texts in arrival order. A copy-on-write list so the test thread can read it while
	 * the server thread appends.
	 */
	public final List<String> m_requests = new CopyOnWriteArrayList<>();
	/**
	 * Gets one permit for each connection whose client ended it within the 3 s socket timeout.
	 */
	public final Semaphore m_clientEnds = new Semaphore(0);
	private final Deque<byte[]> m_responses;
	private final ServerSocket m_server;
	/**
	 * Volatile so close(), called on another thread, sees the socket being served.
	 */
	private volatile Socket m_current;

	public LoopbackHttpServer(byte[]... responses) throws IOException {
		m_responses = new ArrayDeque<>(Arrays.asList(responses));
		// Port 0 lets the system pick a free port. The socket is bound to the loopback address
		// only, with a backlog of 50.
		m_server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "LoopbackHttpServer");
		// A daemon thread so a server that is never closed does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Joins the given head lines with CRLF, then adds Content-Length and a blank line. For
	 * example, response("ok".getBytes(), "HTTP/1.1 200 OK") gives "HTTP/1.1 200
	 * OK\r\nContent-Length: 2\r\n\r\nok". ISO-8859-1 maps each char to exactly one byte.
	 */
	public static byte[] response(byte[] body, String... head) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes((String.join("\r\n", head) + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(ISO_8859_1));
		out.writeBytes(body);
		return out.toByteArray();
	}

	public int port() {
		return m_server.getLocalPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	/**
	 * The loop ends once close() has closed m_server. accept() then throws, the exception is
	 * caught, and isClosed() is true.
	 */
	private void serve() {
		while (!m_server.isClosed()) {
			try (Socket socket = m_server.accept()) {
				m_current = socket;
				// The 3 s timeout bounds both reading the request and waiting for the client
				// afterwards.
				socket.setSoTimeout(3000);
				m_requests.add(readRequest(socket.getInputStream()));
				// poll removes a reply only while more than one is left, so the last reply stays
				// queued for every later connection.
				byte[] response = m_responses.size() > 1 ? m_responses.poll() : m_responses.peek();
				if (response == RESET) {
					// A linger time of zero makes the close done by try-with-resources send a TCP
					// reset instead of a normal close.
					socket.setSoLinger(true, 0);
					continue;
				}
				socket.getOutputStream().write(response);
				// With no Content-Length, the client can only find the end of the body by the
				// connection closing, so it closes at once.
				if (response.length > 0 && !CONTENT_LENGTH.matcher(new String(response, ISO_8859_1)).find()) {
					continue;
				}
				awaitClientEnd(socket.getInputStream());
			} catch (IOException e) {
				// on to the next connection
			}
		}
	}

	/**
	 * Blocks for one byte. Any outcome other than a timeout counts as the client ending: a byte,
	 * end of stream, or an IOException.
	 */
	private void awaitClientEnd(InputStream in) {
		try {
			in.read();
		} catch (SocketTimeoutException e) {
			return;
		} catch (IOException e) {
			// a reset ends it too
		}
		m_clientEnds.release();
	}

	/**
	 * Reads one byte at a time until CRLFCRLF, so no byte past the head is taken before the body
	 * length is known. Then it reads exactly Content-Length bytes. End of stream before the head
	 * is complete throws EOFException, and the connection goes unrecorded.
	 */
	private static String readRequest(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		while (text.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException();
			}
			text.append((char) c);
		}
		Matcher length = CONTENT_LENGTH.matcher(text);
		if (length.find()) {
			text.append(new String(in.readNBytes(Integer.parseInt(length.group(1))), ISO_8859_1));
		}
		return text.toString();
	}

	@Override
	public void close() throws IOException {
		// Closing the server first stops the accept loop. Closing the current socket then wakes a
		// read that is blocked on it.
		m_server.close();
		Socket current = m_current;
		if (current != null) {
			current.close();
		}
	}
}
