package ca.syberia.web.restful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.web.HttpClient;
import ca.syberia.web.TestApplication;
import ca.syberia.web.WebResourceDescription;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RestfulGatewayServlet hands a POST to the resource registered under the last path segment. */
public class RestfulGatewayServletTest {

	/**
	 * Started in setUp and stopped in tearDown, so each test gets its own registry and server.
	 */
	private TestApplication m_application;
	/**
	 * Set by m_resource when its handlePost runs; it stays null until a POST reaches it.
	 */
	private String m_pathInfo;
	private String m_value;

	/**
	 * Records the path info and the first value of form field "v", then returns true, which the
	 * gateway answers with 200.
	 */
	private final RestfulResource m_resource = new AbstractRestfulResource() {
		public boolean handlePost(String pathInfo, Map<String, String[]> parameters, String host) {
			m_pathInfo = pathInfo;
			m_value = parameters.get("v")[0];
			return true;
		}
	};

	@Before
	public void setUp() throws Exception {
		m_application = new TestApplication();
		m_application.start(new WebResourceDescription[] {
				new WebResourceDescription("rest", "/rest/*", RestfulGatewayServlet.class.getName()) });
	}

	@After
	public void tearDown() throws Exception {
		m_application.stop();
	}

	/**
	 * Sends the fixed body "v=1" as a url-encoded form to the given path and returns the HTTP
	 * status, so m_resource always sees "1".
	 */
	private int post(String path) throws IOException {
		HttpClient client = new HttpClient(m_application.url(path));
		client.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		client.post("v=1");
		client.end();
		return client.getResponseCode();
	}

	@Test
	public void postReachesTheResourceOfTheLastSegment() throws Exception {
		m_application.m_registry.registerResource("sensor", m_resource, false);
		assertEquals(200, post("/rest/station/sensor"));
		// The path info keeps every segment after /rest, not only the one that picked the
		// resource.
		assertEquals("/station/sensor", m_pathInfo);
		assertEquals("1", m_value);
		// With a trailing slash the last segment is empty, yet the test still expects the sensor
		// resource to be reached.
		assertEquals(200, post("/rest/sensor/"));

		// StringBuilder makes the key a new String object rather than the shared literal, and
		// System.gc() runs before the request, so the test expects the registration to outlive
		// collection.
		m_application.m_registry.registerResource(new StringBuilder("sen").append("sor2").toString(), m_resource, false);
		System.gc();
		assertEquals(200, post("/rest/sensor2"));
	}

	@Test
	public void unknownOrUnhandledResourceIsABadRequest() throws Exception {
		// This resource overrides no handler, and the gateway is expected to answer 400 for it, as
		// it does for a name with no resource.
		m_application.m_registry.registerResource("quiet", new AbstractRestfulResource() { }, false);
		assertEquals(400, post("/rest/quiet"));
		assertEquals(400, post("/rest/sensor/other"));
	}

	@Test
	public void registryKeepsOneResourceAUriUnlessForced() {
		RestfulResourceRegistryImpl registry = new RestfulResourceRegistryImpl();
		RestfulResource other = new AbstractRestfulResource() { };
		registry.registerResource("sensor", m_resource, false);
		try {
			// A second registration under a taken URI without the force flag must throw
			// IllegalArgumentException and leave the first resource in place.
			registry.registerResource("sensor", other, false);
			fail("a second resource took the uri");
		} catch (IllegalArgumentException expected) {
		}
		assertSame(m_resource, registry.getResource("sensor"));
		// Passing true replaces the existing resource.
		registry.registerResource("sensor", other, true);
		assertSame(other, registry.getResource("sensor"));
		// deregisterResource returns true only when something was removed, so the second call on
		// the same URI gives false.
		assertTrue(registry.deregisterResource("sensor"));
		assertFalse(registry.deregisterResource("sensor"));
		assertNull(registry.getResource("sensor"));
	}
}
