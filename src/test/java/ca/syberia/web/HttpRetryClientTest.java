/*
 * Builds retrying clients from HttpClientFactory and plays canned answers from a
 * LoopbackHttpServer, including a reset connection and silence. fastFactory connects to the
 * loopback port through a socket wrapper that records each time-out asked and applies a hundredth
 * of it, so 30000 ms waits 300 ms; the recorded values show the back-off.
 */
package ca.syberia.web;

import static ca.syberia.web.LoopbackHttpServer.RESET;
import static ca.syberia.web.LoopbackHttpServer.SILENT;
import static ca.syberia.web.LoopbackHttpServer.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import ca.syberia.web.socket.SocketFactory;
import ca.syberia.web.socket.SocketWrapper;
import ca.syberia.web.socket.SocketWrapperImpl;

import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/** HttpRetryClient from HttpClientFactory; socket time-outs are a hundredth of those asked, to stay fast. */
public class HttpRetryClientTest {

	private static final byte[] BUSY = response(new byte[0], "HTTP/1.1 503 Busy");
	private static final byte[] DONE = response("done".getBytes(), "HTTP/1.1 200 OK");

	private final List<Integer> m_timeouts = new CopyOnWriteArrayList<>();
	private LoopbackHttpServer m_server;

	@After
	public void tearDown() throws IOException {
		m_server.close();
	}

	/**
	 * backoff goes to HttpClientFactory; the overridden createVanillaClient makes every try
	 * connect to the server's port.
	 */
	private HttpClientFactory fastFactory(boolean backoff) {
		return new HttpClientFactory(backoff) {
			@Override
			GenericHttpClient createVanillaClient(String url) throws MalformedURLException {
				return new HttpClient(url, new SocketFactory("127.0.0.1", m_server.port()) {
					@Override
					protected SocketWrapper createSocketWrapper(Socket socket) throws IOException {
						return new SocketWrapperImpl(socket) {
							@Override
							public void setSoTimeout(int timeout) throws SocketException {
								m_timeouts.add(timeout);
								super.setSoTimeout(timeout / 100);
							}
						};
					}
				});
			}
		};
	}

	@Test
	public void retriesOn503() throws Exception {
		m_server = new LoopbackHttpServer(BUSY, BUSY, DONE);
		// Three tries: two 503s then 200, so exactly three requests reach the server.
		GenericHttpClient client = new HttpClientFactory().getHttpClient(m_server.url("/r"), 3, 0);
		client.get();
		assertEquals(200, client.getResponseCode());
		assertEquals("done", client.getResponseBodyAsString());
		assertEquals(3, m_server.m_requests.size());
	}

	@Test
	public void backoffRetriesOnResetAndTimeoutWithDoubledTimeouts() throws Exception {
		m_server = new LoopbackHttpServer(RESET, SILENT, DONE);
		GenericHttpClient client = fastFactory(true).getHttpClient(m_server.url("/b"), 3, 0);
		client.post("x=1");
		assertEquals("done", client.getResponseBodyAsString());
		// With back-off each try doubles the time-out: 30000, 60000, 120000.
		assertEquals(Arrays.asList(30000, 60000, 120000), m_timeouts);
	}

	@Test
	public void retriesStopAtTheTriesAndOnAnIOExceptionTheDecisionRefuses() throws Exception {
		// Answers are used in order: two tries get both 503s and return the last, the next get
		// times out twice, and a malformed status line ends the third client at once, giving 2 + 2
		// + 1 = 5 requests.
		m_server = new LoopbackHttpServer(BUSY, BUSY, SILENT, SILENT, "HTTP/1.1 2x0 OK\r\n\r\n".getBytes());
		GenericHttpClient client = fastFactory(false).getHttpClient(m_server.url("/s"), 2, 0);
		client.get();
		assertEquals(503, client.getResponseCode());
		expectFailure(client, SocketTimeoutException.class);
		// Without back-off every try asks 30000.
		assertEquals(Arrays.asList(30000, 30000, 30000, 30000), m_timeouts);
		expectFailure(fastFactory(false).getHttpClient(m_server.url("/s"), 3, 0), IOException.class);
		assertFalse(new HttpRetryClient.RetryOnConnectionResetAndInterruptedIO().keepRetrying(new EOFException()));
		assertEquals(5, m_server.m_requests.size());
		try {
			// A negative last argument is refused.
			new HttpClientFactory().getHttpClient(m_server.url("/"), 2, -1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Compares the exact class, so an IOException subclass does not pass for IOException; fail's
	 * AssertionError is no Exception and escapes the catch.
	 */
	private void expectFailure(GenericHttpClient client, Class<? extends Exception> type) throws IOException {
		try {
			client.get();
			fail();
		} catch (Exception expected) {
			assertEquals(type, expected.getClass());
		}
	}
}
