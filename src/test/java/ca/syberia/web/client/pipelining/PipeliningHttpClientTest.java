/*
 * Starts EchoServlet at /echo in a TestApplication and sends three requests through one
 * PipeliningHttpClient without waiting between them. The servlet answers with the query string or
 * POST body, then "@" and the client's remote port, and marks GET replies with an X-Get header.
 * Each Handler puts its completed body plus that header value, or the failure text, on a shared
 * queue. Equal ports in all three answers show one connection was used, and the queue order shows
 * replies reached handlers in request order. A second test checks that another host name and a
 * body of unknown length are refused.
 */
package ca.syberia.web.client.pipelining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ca.syberia.util.ByteArray;
import ca.syberia.util.DataBuffer;
import ca.syberia.web.TestApplication;
import ca.syberia.web.WebResourceDescription;
import ca.syberia.web.client.HttpMethod;
import ca.syberia.web.client.HttpRequest;
import ca.syberia.web.client.HttpResponse;
import ca.syberia.web.client.HttpResponseHandler;
import ca.syberia.web.client.HttpResponseStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Pipelined requests to Jetty on one connection, each response to its own handler in order. */
public class PipeliningHttpClientTest {

	private TestApplication m_application;
	private PipeliningHttpClient m_client;
	/**
	 * Shared by all handlers. A blocking queue so the test can wait up to 5 s for each reply.
	 */
	private final BlockingQueue<String> m_responses = new LinkedBlockingQueue<String>();

	public static class EchoServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setHeader("X-Get", "yes");
			// The remote port identifies the client's connection on the server side.
			send(resp, req.getQueryString() + "@" + req.getRemotePort());
		}

		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// POST replies carry no X-Get header, so the handler sees null for it.
			send(resp, new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8) + "@" + req.getRemotePort());
		}

		private void send(HttpServletResponse resp, String text) throws IOException {
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			// Each reply is sent with an explicit Content-Length.
			resp.setContentLength(body.length);
			resp.getOutputStream().write(body);
		}
	}

	private class Handler implements HttpResponseHandler<DataBuffer> {
		/**
		 * Continuing at the status and headers lets the client go on to read the body and call
		 * onCompleted.
		 */
		public State onStatusReceived(HttpResponseStatus status) {
			return State.CONTINUE;
		}

		public State onHeadersReceived(Map<String, String> headers) {
			return State.CONTINUE;
		}

		public void onCompleted(HttpResponse<DataBuffer> response) {
			DataBuffer body = response.getResponseBody().getBody();
			// Only the first getLength() bytes of the buffer hold the body. A missing header
			// appears as the text "null".
			m_responses.add(new String(body.getBuffer(), 0, body.getLength(), StandardCharsets.UTF_8) + " "
					+ response.getResponseHeader("X-Get"));
		}

		public void onFailure(Throwable e) {
			// A failure goes on the same queue, so an assertion shows its text instead of timing
			// out.
			m_responses.add(e.toString());
		}
	}

	@Before
	public void setUp() throws Exception {
		m_application = new TestApplication();
		m_application.start(new WebResourceDescription[] {
				new WebResourceDescription("echo", "/echo", EchoServlet.class.getName()) });
		m_client = new PipeliningHttpClient(m_application.url("/echo"));
	}

	@After
	public void tearDown() throws Exception {
		// Ends the client before the server it is connected to is stopped.
		m_client.end();
		m_application.stop();
	}

	@Test
	public void pipelinedRequestsGetTheirResponsesInOrderOnOneConnection() throws Exception {
		byte[] body = "b=2".getBytes(StandardCharsets.UTF_8);
		m_client.execute(new HttpRequest(new URL(m_application.url("/echo?a=1"))), new Handler());
		m_client.execute(new HttpRequest(HttpMethod.POST, new URL(m_application.url("/echo")),
				new HashMap<String, String>(), new ByteArray(body, 0, body.length)), new Handler());
		m_client.execute(new HttpRequest(new URL(m_application.url("/echo?c=3"))), new Handler());

		String first = m_responses.poll(5, TimeUnit.SECONDS);
		// Cuts the port out from the '@' to the space. For example, "a=1@51234 yes" gives
		// "@51234", which every expected string must then contain.
		String port = first.substring(first.indexOf('@'), first.indexOf(' '));
		assertEquals("a=1" + port + " yes", first);
		assertEquals("b=2" + port + " null", m_responses.poll(5, TimeUnit.SECONDS));
		assertEquals("c=3" + port + " yes", m_responses.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void anotherHostAndABodyWithoutLengthAreRefused() throws Exception {
		try {
			// Same port but host name "localhost", while the client was built for 127.0.0.1. The
			// request is refused with IllegalArgumentException.
			m_client.execute(new HttpRequest(new URL("http://localhost:" + m_application.m_port + "/echo")), new Handler());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// A body whose length is -1. The test expects execute to reject it with
		// IllegalArgumentException.
		HttpRequest request = new HttpRequest(HttpMethod.POST, new URL(m_application.url("/echo")), null,
				new HttpRequest.HttpRequestBody() {
					public String getPostContentType() {
						return null;
					}

					public int getContentLength() {
						return -1;
					}

					public void writeTo(OutputStream out) {
					}
				});
		try {
			m_client.execute(request, new Handler());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
