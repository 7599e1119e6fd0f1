/*
 * Runs a LoopbackHttpServer that gives every connection the same 200 "ok" reply, with a length.
 * Against it the tests check three ways of connecting. SimpleHttpClientFactory builds clients from
 * a host and port. HttpClient is routed by socket.SocketFactory to a fixed address whatever its
 * URL host. The older web.SocketFactory hands back a raw SocketWrapper. Each test checks the
 * request text the server recorded.
 */
package ca.syberia.web;

import static ca.syberia.web.LoopbackHttpServer.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.web.socket.SocketFactory;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/** SimpleHttpClientFactory, socket.SocketFactory and the older web.SocketFactory with WrappedSocket. */
public class SocketFactoryTest {

	private static final byte[] OK = response("ok".getBytes(), "HTTP/1.1 200 OK");

	private final LoopbackHttpServer m_server;

	/**
	 * JUnit 4 builds a new instance for each test, so each test has its own server and its first
	 * request is at index 0.
	 */
	public SocketFactoryTest() throws IOException {
		m_server = new LoopbackHttpServer(OK);
	}

	@After
	public void tearDown() throws IOException {
		m_server.close();
	}

	@Test
	public void simpleFactoryMakesClientsOnItsHost() throws Exception {
		GenericHttpClient client = new SimpleHttpClientFactory("127.0.0.1", m_server.port()).create("/simple?q=1");
		client.get();
		assertEquals("ok", client.getResponseBodyAsString());
		client.end();
		assertTrue(m_server.m_requests.get(0).startsWith("GET /simple?q=1 HTTP/1.1\r\n"));
		// Port -1 leaves the port out of the URL, and an absolute URL keeps its own host instead
		// of the factory's.
		assertEquals("http://h/x", new SimpleHttpClientFactory("h", -1).create("/x").getUrl().toString());
		assertEquals("http://g/y", new SimpleHttpClientFactory("h").create("http://g/y").getUrl().toString());
	}

	@Test
	public void clientsConnectThroughTheSocketFactoryGiven() throws Exception {
		HttpClient client = new HttpClient("http://elsewhere.invalid/via", new SocketFactory("127.0.0.1", m_server.port()));
		client.get();
		assertEquals("ok", client.getResponseBodyAsString());
		client.end();
		// The connection goes to the loopback server, yet the Host header still names the URL's
		// host.
		assertTrue(m_server.m_requests.get(0).contains("\r\nHost: elsewhere.invalid "));
	}

	@Test
	public void olderSocketFactoryGivesAWrappedSocket() throws Exception {
		SocketWrapper socket = new ca.syberia.web.SocketFactory("127.0.0.1", m_server.port()).getSocket();
		socket.getOutputStream().write("GET /old HTTP/1.0\r\n\r\n".getBytes());
		// Reads exactly OK.length bytes. The reply carries a length, so the server keeps the
		// connection open, and reading to end of stream would wait.
		assertEquals(new String(OK), new String(socket.getInputStream().readNBytes(OK.length)));
		socket.close();
		// The request has no body, so the head is recorded byte for byte.
		assertEquals("GET /old HTTP/1.0\r\n\r\n", m_server.m_requests.get(0));
	}
}
