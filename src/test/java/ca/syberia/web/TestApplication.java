/*
 * Plays the application's role for web tests. The constructor installs this object in
 * GlobalServiceLocator, so library code asking for security, web utilities or the REST registry
 * gets this object's fields. A test can set the public fields to decide what the SecurityService
 * methods return. start picks a free port, creates a temporary resource directory and starts the
 * JettyServletApp at "/". stop stops the server and deletes that directory. Each new instance
 * replaces the locator set by the previous one.
 */
package ca.syberia.web;

import ca.syberia.field.NmxField;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.web.restful.RestfulRegistryServiceLocator;
import ca.syberia.web.restful.RestfulResourceRegistry;
import ca.syberia.web.restful.RestfulResourceRegistryImpl;
import ca.syberia.web.security.AuthorizationModel;
import ca.syberia.web.security.BasicAuthorizationModel;
import ca.syberia.web.security.MasterKeyHolder;
import ca.syberia.web.security.NmxRealm;
import ca.syberia.web.security.SecurityLocator;
import ca.syberia.web.security.SecurityService;
import ca.syberia.web.security.SharedKeyHolder;
import ca.syberia.web.security.UserAuthorization;
import ca.syberia.web.security.WebUserRealm;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The application's part, as a test needs it: one locator over the library's own classes, a settable
 * SecurityService, and a JettyServletApp on a free loopback port.
 */
public class TestApplication implements SecurityLocator, WebUtilLocator, RestfulRegistryServiceLocator, SecurityService {

	/**
	 * An anonymous NmxRealm subclass that overrides nothing.
	 */
	public final NmxRealm m_realm;
	public final MasterKeyHolder m_keyHolder = new MasterKeyHolder();
	public final RestfulResourceRegistryImpl m_registry = new RestfulResourceRegistryImpl();
	public final BasicAuthorizationModel m_model;
	public final JettyServletApp m_app;
	/**
	 * These public fields are what the SecurityService getters below return, so a test can change
	 * them at any time.
	 */
	public boolean m_securityInEffect;
	public NmxField m_localMode = LOCAL_AUTH_MODE_STANDARD;
	public String m_loginAccount;
	public String[] m_securedPages;
	public int m_port;
	public Path m_resourceBase;

	public TestApplication() throws IOException {
		this(new JettyServletApp());
	}

	public TestApplication(JettyServletApp app) throws IOException {
		m_app = app;
		m_realm = new NmxRealm() { };
		m_model = new BasicAuthorizationModel();
		// Registers this object globally, so it has to be constructed before any code that looks
		// up the locator.
		GlobalServiceLocator.setServiceLocator(this);
	}

	/**
	 * Binds port 0 to get a port the system assigns, then closes the socket and returns that
	 * number.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public String start(WebResourceDescription[] servlets, WebResourceDescription... filters) throws IOException {
		m_port = freePort();
		m_resourceBase = Files.createTempDirectory("webroot");
		m_app.setResourceBase(m_resourceBase.toString());
		m_app.startServer(m_port, "/", m_realm, servlets, () -> filters);
		return url("");
	}

	public String url(String path) {
		return "http://127.0.0.1:" + m_port + path;
	}

	/**
	 * Runs a GET and ends the client, then returns it so the caller can still read the status,
	 * headers and body.
	 */
	public HttpClient get(String path) throws IOException {
		HttpClient client = new HttpClient(url(path));
		client.get();
		client.end();
		return client;
	}

	public void stop() throws InterruptedException, IOException {
		m_app.stopServer("/");
		// Reverse order sorts each path after the paths inside it, so files and subdirectories are
		// deleted before the directories that hold them. A failed delete is ignored, because
		// File.delete only returns false.
		try (Stream<Path> paths = Files.walk(m_resourceBase)) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * One BasicAuthorizationModel serves both as the user authorization and as the authorization
	 * model.
	 */
	public UserAuthorization getUserAuthorization() {
		return m_model;
	}

	public AuthorizationModel getAuthorizationModel() {
		return m_model;
	}

	public SecurityService getSecurityService() {
		return this;
	}

	public WebUserRealm getRealm() {
		return m_realm;
	}

	public SharedKeyHolder getSharedKeyHolder() {
		return m_keyHolder;
	}

	public MenuFactory getMenuFactory() {
		return null;
	}

	public String getInitialPage() {
		return "/index.html";
	}

	public RestfulResourceRegistry getRestfulRegistry() {
		return m_registry;
	}

	public boolean isSecurityInEffect() {
		return m_securityInEffect;
	}

	public NmxField getLocalAuthenticationMode() {
		return m_localMode;
	}

	public String getLoginAccount() {
		return m_loginAccount;
	}

	public String[] getSecuredPages() {
		return m_securedPages;
	}

	public String[] getSecuredServlets() {
		return null;
	}

	public String getLoginResource() {
		return null;
	}
}
