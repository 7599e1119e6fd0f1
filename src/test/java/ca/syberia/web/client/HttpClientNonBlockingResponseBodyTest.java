/*
 * Serves two replies that carry a length from a LoopbackHttpServer. It checks that the body stream
 * from getHttpClientNonBlockingResponseBody is still readable after get returns. The connection
 * must stay open while the stream is open, seen as no m_clientEnds permit within 100 ms. Closing
 * the stream must end the connection, so a second get gets the next reply.
 */
package ca.syberia.web.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;
import ca.syberia.web.LoopbackHttpServer;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The body of HttpClientNonBlockingResponseBody as a stream that ends the client when closed. */
public class HttpClientNonBlockingResponseBodyTest {

	@Test
	public void theBodyStreamOutlivesTheRequestAndClosingItEndsTheClientForTheNextRequest() throws Exception {
		try (LoopbackHttpServer server = new LoopbackHttpServer(
				LoopbackHttpServer.response("streamed".getBytes(), "HTTP/1.1 200 OK"),
				LoopbackHttpServer.response("again".getBytes(), "HTTP/1.1 200 OK"))) {
			GenericHttpClient client = new HttpClientFactory().getHttpClientNonBlockingResponseBody(server.url("/s"), 2, 0);
			client.get();
			assertEquals(200, client.getResponseCode());
			InputStream body = client.getResponseBodyAsStream();
			assertEquals("streamed", new String(body.readNBytes(8)));
			// The server waits for the client to end only because the reply has a Content-Length;
			// without one it would close by itself.
			assertFalse(server.m_clientEnds.tryAcquire(100, TimeUnit.MILLISECONDS));
			body.close();
			assertTrue(server.m_clientEnds.tryAcquire(2, TimeUnit.SECONDS));
			// The first connection took "streamed" off the queue, so this new connection is
			// answered with "again", the last reply.
			client.get();
			body = client.getResponseBodyAsStream();
			assertEquals("again", new String(body.readNBytes(5)));
			body.close();
		}
	}
}
