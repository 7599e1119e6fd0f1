/*
 * Hands out one SharedKey per HTTP session, kept as the session attribute "sharedKey".
 * getSharedKey returns the stored key, or on first use builds one from an MD5 of the session id
 * plus the current time and stores it. The static helper reaches the holder through the global
 * service locator.
 */
package ca.syberia.web.security;

import ca.syberia.util.GlobalServiceLocator;

import javax.servlet.http.HttpSession;

public class MasterKeyHolder implements SharedKeyHolder {
	protected static final String SHARED_KEY = "sharedKey";

	
	public static SharedKey getSharedKeyHelper(HttpSession session) {
		return ((SecurityLocator) GlobalServiceLocator.getServiceLocator()).getSharedKeyHolder().getSharedKey(session);
	}
	
	public SharedKey getSharedKey(HttpSession session) {
		SharedKey answer = (SharedKey) session.getAttribute(SHARED_KEY);
		if (answer == null) {
			answer = getNewSharedKey(session);
		}
		return answer;
	}
	
	private SharedKey getNewSharedKey(HttpSession session) {
		// The key is built once per session and then reused, because later calls find it in the
		// session attribute.
		String value = SecurityUtils.md5encode(session.getId()+(System.currentTimeMillis()));
		SharedKey answer = new SharedKey(value);
		session.setAttribute(SHARED_KEY, answer);
		return answer;
	}

	protected static class SharedKey {
		private final String m_value;

		protected SharedKey(String value) {
			m_value = value;
		}
		protected String getAsString() {
			return m_value;
		}
		public String toString() {
			return getAsString();
		}
	}
}
