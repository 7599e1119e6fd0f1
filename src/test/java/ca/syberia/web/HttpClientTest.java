/*
 * Drives HttpClient, HttpUtil and SynchronousHttpClient against a LoopbackHttpServer that answers
 * each connection with the next canned response and records each raw request in m_requests. Tests
 * check both what the client read and the exact bytes it sent. Each test must assign m_server,
 * since tear-down closes it.
 */
package ca.syberia.web;

import static ca.syberia.web.LoopbackHttpServer.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.web.client.StringHttpResponseBuilder;
import ca.syberia.web.client.SynchronousHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;

/** HttpClient and HttpUtil against a loopback server. */
public class HttpClientTest {

	/**
	 * 280 bytes (7 characters times 40), compressed by encode for the decoding test.
	 */
	private static final String PACKED = "packed ".repeat(40);
	private LoopbackHttpServer m_server;

	@After
	public void tearDown() throws IOException {
		m_server.close();
	}

	@Test
	public void getAndPostGiveTheServersAnswer() throws Exception {
		m_server = new LoopbackHttpServer(response("hello".getBytes(), "HTTP/1.1 200 Fine", "X-Thing: a b",
				"Last-Modified: Sun, 06 Nov 1994 08:49:37 GMT"));
		HttpClient client = new HttpClient(m_server.url("/a?b=c"));
		client.get();
		assertEquals(200, client.getResponseCode());
		assertEquals("Fine", client.getResponseMessage());
		// Header lookup ignores case, so x-thing finds X-Thing, and the inner space of the value
		// survives.
		assertEquals("a b", client.getResponseHeader("x-thing"));
		assertEquals("hello", client.getResponseBodyAsString());
		assertEquals("hello", new String(client.getResponseBodyAsStream().readAllBytes()));
		assertEquals(5, client.getDataBufferReceived().getLength());
		// The same epoch milliseconds as the date test gives for this Last-Modified text.
		assertEquals(784111777000L, client.getLastModified().getTime());
		client.end();
		client.post("x=\u00e9");
		client.end();
		client.post("abcdef".getBytes(), 1, 3);
		client.end();
		assertEquals("hello", HttpUtil.getContentFromWeb(m_server.url("/util"), null));
		// A proxy argument must not overwrite the JVM-wide http.proxyHost; finally clears it so
		// later tests see no proxy.
		System.setProperty("http.proxyHost", "configured");
		try {
			assertEquals("hello", HttpUtil.getContentFromWeb(m_server.url("/util"), "proxy:3128"));
			assertEquals("configured", System.getProperty("http.proxyHost"));
		} finally {
			System.clearProperty("http.proxyHost");
		}
		HttpClient root = new HttpClient(m_server.url(""));
		root.get();
		root.end();
		// Index 5, because requests 0 to 4 were the get, two posts and two getContentFromWeb
		// calls; an empty path goes out as /.
		assertTrue(m_server.m_requests.get(5).startsWith("GET / HTTP/1.1\r\n"));

		assertTrue(m_server.m_requests.get(0).startsWith("GET /a?b=c HTTP/1.1\r\n"));
		String post = m_server.m_requests.get(1);
		assertTrue(post.startsWith("POST /a?b=c HTTP/1.1\r\n"));
		assertTrue(post.contains("Content-Type: application/x-www-form-urlencoded"));
		assertTrue(post.endsWith("\r\n\r\nx=\u00c3\u00a9"));
		assertTrue(m_server.m_requests.get(2).endsWith("\r\n\r\nbcd"));
	}

	/**
	 * The time-out makes a client that waits for more body bytes fail instead of hang.
	 */
	@Test(timeout = 2000)
	public void gzipAndDeflateBodiesAreDecoded() throws Exception {
		ByteArrayOutputStream unsized = new ByteArrayOutputStream();
		// Written by hand with no Content-Length, so this body ends only where the stream does.
		unsized.writeBytes("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\n\r\n".getBytes());
		unsized.writeBytes(encode(true));
		m_server = new LoopbackHttpServer(
				response(encode(true), "HTTP/1.1 200 OK", "Content-Encoding: gzip"),
				response(encode(false), "HTTP/1.1 200 OK", "Content-Encoding: deflate"),
				response(encode(true), "HTTP/1.1 200 OK", "Content-Encoding: gzip"), unsized.toByteArray());
		HttpClient client = new HttpClient(m_server.url("/z"));
		// HttpClient reads the gzip and deflate answers, SynchronousHttpClient the sized and
		// unsized gzip ones.
		for (int i = 0; i < 2; i++) {
			client.get();
			assertEquals(PACKED, client.getResponseBodyAsString());
			client.end();
		}
		SynchronousHttpClient<String> strings = new SynchronousHttpClient<String>(new StringHttpResponseBuilder(), m_server.url("/z"));
		for (int i = 0; i < 2; i++) {
			strings.get();
			assertEquals(PACKED, strings.getResponseBody().getBody());
			strings.end();
		}
	}

	private static byte[] encode(boolean gzip) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream writes the compressed trailer; taking the bytes before that would
		// give a truncated body.
		try (OutputStream out = gzip ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes)) {
			out.write(PACKED.getBytes());
		}
		return bytes.toByteArray();
	}

	@Test
	public void aSetCookieGoesBackOnTheNextRequestAndHttp10IsAsked() throws Exception {
		m_server = new LoopbackHttpServer(response("1".getBytes(), "HTTP/1.1 200 OK", "Set-Cookie: JSESSIONID=xyz;Path=/"),
				response("2".getBytes(), "HTTP/1.0 200 OK"));
		HttpClient first = new HttpClient(m_server.url("/"));
		first.get();
		first.end();
		HttpClient second = new HttpClient(m_server.url("/next"));
		second.setUseHTTPOneDotZero();
		second.get();
		second.end();
		// The first request asks the server to close the connection.
		assertTrue(m_server.m_requests.get(0).contains("\r\nConnection: Close"));
		String request = m_server.m_requests.get(1);
		assertTrue(request.startsWith("GET /next HTTP/1.0\r\n"));
		// The cookie from the first client's response goes out on the second client's request,
		// followed by a space.
		assertTrue(request.contains("\r\nCookie: JSESSIONID=xyz "));
		// An HTTP/1.0 request carries no Connection header.
		assertFalse(request.contains("Connection"));
	}

	@Test
	public void aMalformedStatusLineOrHeaderIsAnIOException() throws Exception {
		// A non-numeric status code, no status line, a header with no colon: each must fail get
		// with IOException.
		m_server = new LoopbackHttpServer("HTTP/1.1 2x0 OK\r\n\r\n".getBytes(), "garbage\r\n\r\n".getBytes(),
				"HTTP/1.1 200 OK\r\nNoColon\r\n\r\n".getBytes());
		HttpClient client = new HttpClient(m_server.url("/bad"));
		for (int i = 0; i < 3; i++) {
			try {
				client.get();
				fail();
			} catch (IOException expected) {
				// Calling end after each failure lets the same client send the next request.
				client.end();
			}
		}
	}
}
