/*
 * Checks that SharedKeyServlet answers a GET with a 32-character key that stays the same on
 * repeated GETs from one client, and refuses a POST with 400.
 */
package ca.syberia.web.security;

import static org.junit.Assert.assertEquals;

import ca.syberia.web.HttpClient;
import ca.syberia.web.TestApplication;
import ca.syberia.web.WebResourceDescription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SharedKeyServletTest {

	private TestApplication m_application;

	@Before
	public void setUp() throws Exception {
		m_application = new TestApplication();
		m_application.start(new WebResourceDescription[] {
				new WebResourceDescription("key", SharedKeyServlet.URL_PATTERN, SharedKeyServlet.class.getName()) });
	}

	@After
	public void tearDown() throws Exception {
		m_application.stop();
	}

	@Test
	public void getGivesTheSessionsKeyAndPostIsRefused() throws Exception {
		HttpClient client = new HttpClient(m_application.url("/key"));
		client.get();
		assertEquals(200, client.getResponseCode());
		String key = client.getResponseBodyAsString();
		// The key is expected to be 32 characters long.
		assertEquals(32, key.length());
		client.end();
		// A repeated GET from the same client returns the same key, so the key is kept per
		// session, not made fresh for each request.
		client.get();
		assertEquals(key, client.getResponseBodyAsString());
		client.end();

		// A POST to the key URL gets 400, whatever its body.
		client.post("a=b");
		assertEquals(400, client.getResponseCode());
		client.end();
	}
}
