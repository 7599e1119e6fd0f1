package ca.syberia.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClient;
import ca.syberia.web.HttpClientFactory;
import ca.syberia.web.TestApplication;
import ca.syberia.web.WebResourceDescription;
import ca.syberia.web.client.SsoHttpClient;
import ca.syberia.web.client.SynchronousHttpClient;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Single sign-on through SharedKeyServlet, AuthenticationFilter and NmxRealm, and the form login.
 */
public class AuthenticationFilterTest {

	/**
	 * setUp turns security on before start, so every request to /app passes through
	 * AuthenticationFilter.
	 */
	private TestApplication m_application;
	private LocalCredentials m_user;

	/**
	 * Answers a GET in one of three ways. With "logoff" it ends the session. With "inner" it
	 * repeats the call as an SsoHttpClient without credentials and prints that body. Otherwise it
	 * prints the authenticated user id, or "null" when there is none.
	 */
	public static class UserServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String body;
			if (request.getParameter("logoff") != null) {
				ClientInfo.logOff(request.getSession());
				body = "logged off";
			} else if (request.getParameter("inner") != null) {
				// The inner client is built with no credentials, so any user it sends must come
				// from the request being served.
				GenericHttpClient inner = new SsoHttpClient("http://127.0.0.1:" + request.getLocalPort() + "/app/inner");
				inner.get();
				body = "inner " + inner.getResponseBodyAsString();
			} else {
				LocalCredentials client = ClientInfo.getAuthenticatedClient();
				body = "user=" + (client == null ? null : client.getUserID());
			}
			response.getWriter().write(body);
		}
	}

	@Before
	public void setUp() throws Exception {
		m_application = new TestApplication();
		m_application.m_securityInEffect = true;
		m_application.start(new WebResourceDescription[] {
				new WebResourceDescription("key", SharedKeyServlet.URL_PATTERN, SharedKeyServlet.class.getName()),
				new WebResourceDescription("app", "/app/*", UserServlet.class.getName()) },
				new WebResourceDescription("auth", "/app/*", AuthenticationFilter.class.getName()));
		// The realm is expected to hold a "user" account, which the sign-on clients use as the
		// caller.
		m_user = (LocalCredentials) m_application.m_realm.getPrincipal("user");
	}

	@After
	public void tearDown() throws Exception {
		m_application.stop();
	}

	@Test
	public void ssoClientPassesWhereAPlainOneIsRefused() throws Exception {
		// A plain GET carries no credentials, so the filter must refuse it.
		assertEquals(401, m_application.get("/app/x").getResponseCode());

		GenericHttpClient sso = new HttpClientFactory().getAuthenticatingClient(m_application.url("/app/x"), m_user);
		sso.get();
		assertEquals(200, sso.getResponseCode());
		assertEquals("user=user", sso.getResponseBodyAsString());
	}

	@Test
	public void serverSideSsoClientUsesTheRequestsUser() throws Exception {
		// The servlet's inner call to the same host runs while the outer request is still open, so
		// a second connection lets it go out alongside the outer one.
		SynchronousHttpClient.setNumberConcurrentConnectionsToHost("127.0.0.1", m_application.m_port, 2);
		SsoHttpClient sso = new SsoHttpClient(m_application.url("/app/x?inner=1"), m_user);
		sso.get();
		// "inner user=user" shows that the inner request was authenticated as the outer request's
		// user.
		assertEquals("inner user=user", sso.getResponseBodyAsString());
	}

	@Test
	public void wrongCipherIsRefusedAndAStaleKeyIsRenewedOnce() throws Exception {
		String key = m_application.get("/key").getResponseBodyAsString();
		// The bare session key is not a valid cipher for the password, so the filter refuses it.
		assertEquals(401, m_application.get("/app/x?userid=user&pwcipher=" + key).getResponseCode());

		SsoHttpClient sso = new SsoHttpClient(m_application.url("/app/x"), m_user);
		sso.get();
		// A separate client logs the session off, which leaves the first client's key stale. Its
		// next GET must still pass, once the key is renewed.
		new SsoHttpClient(m_application.url("/app/x?logoff=1"), m_user).get();
		sso.get();
		assertEquals(200, sso.getResponseCode());
		assertEquals("user=user", sso.getResponseBodyAsString());
	}

	@Test
	public void localLoginAccountPassesOnlyOutsideStandardMode() throws Exception {
		String url = "/app/x?userid=user";
		// A user id alone is refused while local authentication is in its standard mode.
		assertEquals(401, m_application.get(url).getResponseCode());
		// In automatic local mode, with "user" set as the login account, the same URL passes as
		// that user.
		m_application.m_localMode = SecurityService.LOCAL_AUTH_MODE_AUTOMATIC;
		m_application.m_loginAccount = "user";
		assertEquals("user=user", m_application.get(url).getResponseBodyAsString());
	}

	@Test
	public void formLoginAtJSecurityCheckOpensSecuredPages() throws Exception {
		// The server is restarted so that the secured page list takes effect at start.
		m_application.stop();
		m_application.m_securedPages = new String[] { "/app/*" };
		m_application.start(new WebResourceDescription[] {
				new WebResourceDescription("key", SharedKeyServlet.URL_PATTERN, SharedKeyServlet.class.getName()),
				new WebResourceDescription("app", "/app/*", UserServlet.class.getName()) },
				new WebResourceDescription("auth", "/app/*", AuthenticationFilter.class.getName()));
		HttpClient page = m_application.get("/app/x");
		// A page under a secured pattern redirects an unauthenticated GET to the login JSP.
		assertEquals(302, page.getResponseCode());
		assertTrue(page.getResponseHeader("Location").startsWith(m_application.url("/pages/util/login.jsp")));

		String key = m_application.get("/key").getResponseBodyAsString();
		HttpClient login = new HttpClient(m_application.url("/j_security_check"));
		login.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		// The password sent is the MD5 of the user's password, encoded again with the session key
		// through the two-argument md5encode.
		login.post("j_username=user&j_password=" + SecurityUtils.md5encode(SecurityUtils.md5encode("user"), key));
		login.end();
		// A successful j_security_check answers with a redirect, and later GETs from the
		// application are then expected to be authenticated as "user".
		assertEquals(302, login.getResponseCode());
		assertEquals("user=user", m_application.get("/app/x").getResponseBodyAsString());
	}
}
