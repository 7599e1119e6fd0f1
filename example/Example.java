import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.web.HttpClient;
import ca.syberia.web.JettyServletApp;
import ca.syberia.web.MenuFactory;
import ca.syberia.web.WebResourceDescription;
import ca.syberia.web.WebUtilLocator;
import ca.syberia.web.client.SsoHttpClient;
import ca.syberia.web.restful.AbstractRestfulResource;
import ca.syberia.web.restful.RestfulGatewayServlet;
import ca.syberia.web.restful.RestfulRegistryServiceLocator;
import ca.syberia.web.restful.RestfulResourceRegistry;
import ca.syberia.web.restful.RestfulResourceRegistryImpl;
import ca.syberia.web.security.AuthenticationFilter;
import ca.syberia.web.security.AuthorizationModel;
import ca.syberia.web.security.BasicAuthorizationModel;
import ca.syberia.web.security.LocalCredentials;
import ca.syberia.web.security.MasterKeyHolder;
import ca.syberia.web.security.NmxRealm;
import ca.syberia.web.security.OffSecurityService;
import ca.syberia.web.security.SecurityLocator;
import ca.syberia.web.security.SecurityService;
import ca.syberia.web.security.SharedKeyHolder;
import ca.syberia.web.security.SharedKeyServlet;
import ca.syberia.web.security.UserAuthorization;
import ca.syberia.web.security.WebUserRealm;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

/**
 * An application's use of the library: a secured REST resource, refused to a plain client and
 * reached by a single sign-on client with the users.txt.template user.
 */
public class Example implements SecurityLocator, WebUtilLocator, RestfulRegistryServiceLocator {

	private final NmxRealm m_realm = new NmxRealm() { };
	private final MasterKeyHolder m_keyHolder = new MasterKeyHolder();
	private final BasicAuthorizationModel m_model = new BasicAuthorizationModel();
	private final RestfulResourceRegistryImpl m_registry = new RestfulResourceRegistryImpl();
	/**
	 * Overrides only isSecurityInEffect, returning true; every other behaviour stays that of
	 * OffSecurityService.
	 */
	private final SecurityService m_security = new OffSecurityService() {
		public boolean isSecurityInEffect() {
			return true;
		}
	};

	/**
	 * Private, so main is the only place the instance is made.
	 */
	private Example() throws Exception {
	}

	public static void main(String[] args) throws Exception {
		Example application = new Example();
		// Set before the resource is registered and before the server starts, so the locator is in
		// place for startup and for every request.
		GlobalServiceLocator.setServiceLocator(application);
		// The name "greeting" is the last segment of the URL posted to below; handlePost prints
		// the path info and the name parameter, then returns true.
		application.m_registry.registerResource("greeting", new AbstractRestfulResource() {
			public boolean handlePost(String pathInfo, Map<String, String[]> parameters, String host) {
				System.out.println("resource received " + pathInfo + " name=" + Arrays.toString(parameters.get("name")));
				return true;
			}
		}, false);

		int port;
		// Port 0 lets the system choose a free port; the socket is closed as the try block ends,
		// so the server can bind that port next.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		JettyServletApp app = new JettyServletApp();
		app.startServer(port, "/", application.m_realm, new WebResourceDescription[] {
				new WebResourceDescription("key", SharedKeyServlet.URL_PATTERN, SharedKeyServlet.class.getName()),
				new WebResourceDescription("rest", "/rest/*", RestfulGatewayServlet.class.getName()) },
				() -> new WebResourceDescription[] {
						new WebResourceDescription("auth", "/rest/*", AuthenticationFilter.class.getName()) });
		String url = "http://127.0.0.1:" + port + "/rest/greeting";

		// This client carries no sign-on credentials; its response code shows what the secured
		// path answers without them.
		HttpClient plain = new HttpClient(url);
		plain.post("name=plain");
		plain.end();
		System.out.println("plain client: " + plain.getResponseCode());

		// The cast throws ClassCastException if the realm's "user" principal is not a
		// LocalCredentials.
		LocalCredentials user = (LocalCredentials) application.m_realm.getPrincipal("user");
		SsoHttpClient sso = new SsoHttpClient(url, user);
		sso.post("name=sso");
		System.out.println("single sign-on client: " + sso.getResponseCode());

		app.stopServer("/");
		// System.exit ends the JVM even if server or client threads are still running.
		System.exit(0);
	}

	/**
	 * Both authorization getters return the one BasicAuthorizationModel.
	 */
	public UserAuthorization getUserAuthorization() {
		return m_model;
	}

	public AuthorizationModel getAuthorizationModel() {
		return m_model;
	}

	public SecurityService getSecurityService() {
		return m_security;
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
		return "/";
	}

	public RestfulResourceRegistry getRestfulRegistry() {
		return m_registry;
	}
}
