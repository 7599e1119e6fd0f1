/*
 * Runs RdfServlet at /rdf in a TestApplication and drives RdfHttpClientImpl against it. On GET the
 * servlet answers in the first type of the Accept header. Turtle or text/plain get a fixed Turtle
 * document and RDF/XML gets a fixed RDF/XML document. Any other type gets the Turtle triple
 * converted with RdfReaderWriterFactory. On POST the servlet echoes the body under the request's
 * content type. Because the two fixed documents hold different triples, the triple parsed back
 * shows which type was asked for and read.
 */
package ca.syberia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfReaderWriterFactory;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RdfHttpClientImpl against a servlet that answers in the type asked for by Accept and echoes a POST. */
public class RdfHttpClientImplTest {

	/**
	 * One triple with a literal object "o" and predicate p.
	 */
	private static final String TURTLE = "<http://ex.org/s> <http://ex.org/p> \"o\" .";
	/**
	 * One triple with a resource object and predicate q, so it never equals the Turtle triple.
	 */
	private static final String RDF_XML = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
			+ " xmlns:ex=\"http://ex.org/\"><rdf:Description rdf:about=\"http://ex.org/s\">"
			+ "<ex:q rdf:resource=\"http://ex.org/o\"/></rdf:Description></rdf:RDF>";

	private TestApplication m_application;

	public static class RdfServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Only the first comma-separated entry is used. An Accept header listing several types
			// is answered in its first one.
			String type = req.getHeader("Accept").split(",")[0];
			byte[] body;
			if (type.equals(RdfHttpClient.TYPE_TURTLE) || type.equals("text/plain")) {
				// Only the text types get an explicit UTF-8 charset in their content type.
				type += "; charset=UTF-8";
				body = TURTLE.getBytes(StandardCharsets.UTF_8);
			} else if (type.equals(RdfHttpClient.TYPE_RDF_XML)) {
				body = RDF_XML.getBytes(StandardCharsets.UTF_8);
			} else {
				// Parses the fixed Turtle and writes the model back out with the writer for the
				// requested type, so every other RDF type carries the literal triple.
				RdfModel model = RdfReaderWriterFactory.getReader(RdfHttpClient.TYPE_TURTLE)
						.read(new ByteArrayInputStream(TURTLE.getBytes(StandardCharsets.UTF_8)), null);
				body = RdfReaderWriterFactory.getWriter(type).write(model, null);
			}
			send(resp, type, body);
		}

		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Echoes the body under the request's own content type, so a POSTed model comes back
			// in the type that setType chose.
			send(resp, req.getContentType(), req.getInputStream().readAllBytes());
		}

		private void send(HttpServletResponse resp, String type, byte[] body) throws IOException {
			resp.setContentType(type);
			resp.setContentLength(body.length);
			resp.getOutputStream().write(body);
		}
	}

	@Before
	public void setUp() throws Exception {
		m_application = new TestApplication();
		m_application.start(new WebResourceDescription[] {
				new WebResourceDescription("rdf", "/rdf", RdfServlet.class.getName()) });
	}

	@After
	public void tearDown() throws Exception {
		m_application.stop();
	}

	@Test
	public void getsEachRdfTypeIntoAModelAndPostsAModel() throws Exception {
		Triple literal = TripleFactory.triple("http://ex.org/s", "http://ex.org/p", "o", true);
		Triple resource = TripleFactory.triple("http://ex.org/s", "http://ex.org/q", "http://ex.org/o", false);
		RdfHttpClientImpl client = new RdfHttpClientImpl(new HttpClient(m_application.url("/rdf")));

		// The first GET sends the client's default Accept. Any first type other than RDF/XML
		// yields the literal triple.
		client.get();
		assertTrue(client.isResultOK());
		assertEquals(Set.of(literal), triples(client));
		client.setRequestHeader("Accept", RdfHttpClient.TYPE_RDF_XML);
		client.get();
		assertEquals(Set.of(resource), triples(client));
		client.setRequestHeader("Accept", RdfHttpClient.TYPE_TURTLE);
		client.get();
		assertEquals(Set.of(literal), triples(client));

		RdfModel model = RdfModelFactory.load(1);
		model.addTriple(resource);
		// Posting as RDF/XML makes the echo come back as RDF/XML, which parses to the resource
		// triple.
		client.setType(RdfHttpClient.TYPE_RDF_XML);
		client.post(model);
		assertTrue(client.isResultOK());
		assertEquals(Set.of(resource), triples(client));
	}

	@Test
	public void aNonRdfTypeIsRefused() throws Exception {
		RdfHttpClientImpl client = new RdfHttpClientImpl(new HttpClient(m_application.url("/rdf")));
		// The servlet answers 200 with Turtle text labelled text/plain. The client reports the
		// 200, but isResultOK is false and getResponseRdf throws IOException.
		client.setRequestHeader("Accept", "text/plain");
		client.get();
		assertEquals(200, client.getResponseCode());
		assertFalse(client.isResultOK());
		try {
			client.getResponseRdf();
			fail();
		} catch (IOException expected) {
		}
		// The client is ended before setType is tried, and setType rejects a non-RDF type with
		// IllegalArgumentException.
		client.end();
		try {
			client.setType("text/plain");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Copies the triples into a HashSet so the comparison ignores order. It then ends the client
	 * so the next request can be made.
	 */
	private static Set<Triple> triples(RdfHttpClientImpl client) throws IOException {
		Set<Triple> triples = new HashSet<Triple>(client.getResponseRdf().getTriples());
		client.end();
		return triples;
	}
}
