/*
 * Starts a TestApplication with the given servlets and filters, writes files into its resource
 * base, and requests pages over HTTP to check serving, the no-cache filter, stopping, form login
 * on secured paths and ServletAppFactory. start must run in every test, because tear-down stops
 * m_application.
 */
package ca.syberia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.web.security.SecurityUtils;
import ca.syberia.web.security.SharedKeyServlet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

/** JettyServletApp, ServletAppFactory and ServletAppForTest inside a real Jetty 5. */
public class JettyServletAppTest {

	private TestApplication m_application;

	private void start(TestApplication application, WebResourceDescription[] servlets, WebResourceDescription... filters)
			throws Exception {
		m_application = application;
		m_application.start(servlets, filters);
	}

	/**
	 * Parent folders are made first, so nested paths like secret/a.html can be written.
	 */
	private void write(String path, String content) throws IOException {
		Path file = m_application.m_resourceBase.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes());
	}

	@After
	public void tearDown() throws Exception {
		m_application.stop();
	}

	@Test
	public void servesServletsFiltersAndStaticFilesUntilStopped() throws Exception {
		TestApplication application = new TestApplication();
		// Every path is secured, yet pages are served because authentication is never turned on
		// here.
		application.m_securedPages = new String[] { "/*" };
		start(application, new WebResourceDescription[] {
				new WebResourceDescription("key", SharedKeyServlet.URL_PATTERN, SharedKeyServlet.class.getName()) },
				new WebResourceDescription("nocache", "/*", NoCacheFilter.class.getName()));
		write("index.html", "hello");
		write("readme", "text");

		HttpClient client = m_application.get("/index.html");
		assertEquals(200, client.getResponseCode());
		assertEquals("hello", client.getResponseBodyAsString());
		// The shared key is 32 characters.
		assertEquals(32, m_application.get("/key").getResponseBodyAsString().length());
		// Set by the nocache filter, which is mapped to all paths.
		assertEquals("no-cache,no-store", m_application.get("/readme").getResponseHeader("Cache-Control"));

		// After stopServer the next get throws IOException.
		m_application.m_app.stopServer("/");
		try {
			m_application.get("/index.html");
			fail("served after stopServer");
		} catch (IOException expected) {
		}
	}

	@Test
	public void securedPagesNeedLoginOnlyWhileAuthenticationIsTurnedOn() throws Exception {
		TestApplication application = new TestApplication();
		application.m_securedPages = new String[] { "/secret/*" };
		start(application, new WebResourceDescription[] {
				new WebResourceDescription("key", SharedKeyServlet.URL_PATTERN, SharedKeyServlet.class.getName()) });
		write("secret/a.html", "secret");
		write("open.html", "open");

		assertEquals("secret", m_application.get("/secret/a.html").getResponseBodyAsString());
		m_application.m_app.turnOnAuthentication();
		assertEquals("open", m_application.get("/open.html").getResponseBodyAsString());
		HttpClient client = m_application.get("/secret/a.html");
		// A secured page requested without a login redirects (302) to the login page.
		assertEquals(302, client.getResponseCode());
		assertTrue(client.getResponseHeader("Location").contains("/pages/util/login.jsp"));
		m_application.m_app.turnOffAuthentication();
		assertEquals("secret", m_application.get("/secret/a.html").getResponseBodyAsString());
		m_application.m_app.turnOnAuthentication();
		assertEquals(302, m_application.get("/secret/a.html").getResponseCode());

		// The login posts md5encode of the hashed password and the key just fetched, and the
		// session it starts then lets the secured page through.
		String key = m_application.get("/key").getResponseBodyAsString();
		HttpClient login = new HttpClient(m_application.url("/j_security_check"));
		login.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		login.post("j_username=user&j_password=" + SecurityUtils.md5encode(SecurityUtils.md5encode("user"), key));
		login.end();
		assertEquals("secret", m_application.get("/secret/a.html").getResponseBodyAsString());
	}

	@Test
	public void factoryMakesServletAppForTestServingKeyAndPages() throws Exception {
		// An unknown class name and a class that is no ServletApp both give null.
		assertNull(ServletAppFactory.newInstanceOfSubClass("no.such.App"));
		assertNull(ServletAppFactory.newInstanceOfSubClass(Object.class.getName()));
		ServletApp app = ServletAppFactory.newInstanceOfSubClass(ServletAppForTest.class.getName());
		assertTrue(app instanceof ServletAppForTest);

		start(new TestApplication((JettyServletApp) app), new WebResourceDescription[0]);
		write("pages/error.jsp", "error page");
		assertEquals(32, m_application.get("/key").getResponseBodyAsString().length());
		// An unknown .page path answers with the content of pages/error.jsp.
		assertEquals("error page", m_application.get("/a/b/c.page").getResponseBodyAsString());
	}
}
