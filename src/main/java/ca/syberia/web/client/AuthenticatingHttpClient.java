package ca.syberia.web.client;

import ca.syberia.web.HttpClient;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A HTTP client specifically for accessing restricted areas. The class is needed because it uses
 * its own static cookie holder instead of the regular non-authenticating cookies
 */
public class AuthenticatingHttpClient
		extends HttpClient {

	/**
	 * The cookie holder. In this case, a separate cookie jar than other clients.
	 */
	private static CookieHolder s_cookies =
			new CookieHolder();

	public AuthenticatingHttpClient(final String url) throws MalformedURLException {
		super(url);
	}

	public AuthenticatingHttpClient(final URL url) {
		super(url);
	}

	@Override
	protected CookieHolder getCookies() {
		return s_cookies;
	}
}
