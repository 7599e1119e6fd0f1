package ca.syberia.web.client;

import ca.syberia.util.collections.CopyOnAddMap;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * A class that is used to support a multiplicity of cookies, one collection for each different client.
 * 
 * This implementation is ideal for single threaded uses - perhaps there may be some improvements
 * that can be made if multiple threads access it.
 *
 */
public class CookieHolder {
	
	public static final String HTTP_HEADER_COOKIE = "Cookie";
	public static final String HTTP_HEADER_SET_COOKIE = "Set-Cookie";
	private static final String PATH = "path";
	private static final char EQUALS = '=';
	private static final char COOKIE_SEPARATOR = ';';

	/**
	 * This map contains the cookie lists for each server.
	 */
	private final Map<AbstractHttpClient.ServerKey, Map<String, Cookie>> m_serverToCookieListMap =
			new HashMap<AbstractHttpClient.ServerKey, Map<String, Cookie>>();
	
	/**
	 * Gets the map of cookies for each server that is being accessed.
	 * 
	 * @return The map of cookie maps
	 */
	protected Map<AbstractHttpClient.ServerKey, Map<String, Cookie>> getServerToCookieListMap() {
		return m_serverToCookieListMap;
	}
	
	public void addRequestCookies(final AbstractHttpClient.ServerKey key, final HttpRequest request) {
		// Send any cookies that were received to the server
		final Map<String, Cookie> cookies =
				getServerToCookieListMap().get(key);

		// If there are any cookies, then add them to the request
		if (cookies != null) {
			
			final StringBuilder cookieBuffer = new StringBuilder();
			
			boolean needSemi = false;

			for (final Cookie cookie : cookies.values()) {

				if (needSemi) {
					cookieBuffer.append(COOKIE_SEPARATOR);
				} else {
					needSemi = true;
				}

				cookieBuffer.append(cookie.getName());
				cookieBuffer.append(EQUALS);
				cookieBuffer.append(cookie.getValue());
			}

			request.setRequestHeaderIfNotAlreadySet(HTTP_HEADER_COOKIE, cookieBuffer.toString());
		}
	}
	
	/**
	 * Determines whether the headers contain any cookie information and, if so
	 * retrieves it.
	 * 
	 * @param responseHeaders The response headers
	 * @return The cookie, or null if there is none
	 */
	public Cookie getResponseCookie(Map<String, String> responseHeaders) {
		Cookie answer = null;
		
		String cookieText =
				HttpResponse.getResponseHeader(responseHeaders, HTTP_HEADER_SET_COOKIE);

		if (cookieText != null) {
			// There should be a single ; and single = for each token. The ';'s should be after the '='s.'
			final int semiIndex =
					cookieText.indexOf(COOKIE_SEPARATOR);
			
			final int equalsIndex =
					cookieText.indexOf(EQUALS);
			
			final int pathIndex =
					cookieText.toLowerCase().indexOf(PATH);
			
			final int pathValueBeginIndex =
					cookieText.indexOf(EQUALS, pathIndex) + 1;
			
			final int pathValueEndIndex =
					cookieText.indexOf(COOKIE_SEPARATOR, pathValueBeginIndex);
			
			final String cookieName = cookieText.substring(0, equalsIndex);
			
			final String cookieValue =
					cookieText.substring(equalsIndex + 1, semiIndex < 0 ? cookieText.length() : semiIndex);

			final String cookiePath;
			
			if (pathIndex < 0) {
				cookiePath = null;
			} else if (pathValueEndIndex < 0) {
				cookiePath =
						cookieText.substring(pathValueBeginIndex);
			} else {
				cookiePath =
						cookieText.substring(pathValueBeginIndex, pathValueEndIndex);
			}

			answer = new Cookie(cookieName, cookieValue);
			answer.setPath(cookiePath);
		}
		
		return answer;
	}
	/**
	 * Determines whether the headers contain any cookie information and, if so
	 * retrieves it and adds it to the cookie jar
	 * 
	 * @param key The application that is associated with the cookies
	 * @param responseHeaders The response headers
	 */
	protected void addRequestCookieFromResponse(final AbstractHttpClient.ServerKey key, final Map<String, String> responseHeaders) {
		addRequestCookie(key, getResponseCookie(responseHeaders));
	}

	/**
	 * Adds the given cookie to the list of cookies for the given host.
	 * 
	 * @param key The host that we are connected to
	 * @param cookie The cookie for this host
	 */
	protected void addRequestCookie(final AbstractHttpClient.ServerKey key, final Cookie cookie) {
		
		if (cookie == null) {
			return;
		}
		
		// Add the latest cookie, replacing any earlier one with the same name.

		final Map<AbstractHttpClient.ServerKey, Map<String, Cookie>> hostToCookieListMap =
				getServerToCookieListMap();

		if (!hostToCookieListMap.containsKey(key)) {
			hostToCookieListMap
					.put(key, new CopyOnAddMap<String, Cookie>());
		}
		
		final Map<String, Cookie> cookieList =
				hostToCookieListMap.get(key);
		
		cookieList.put(cookie.getName(), cookie);
	}

}
