package ca.syberia.web.client;

import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.security.ClientInfo;
import ca.syberia.web.security.LocalCredentials;
import ca.syberia.web.security.SecurityUtils;
import ca.syberia.web.security.SharedKeyServlet;
import ca.syberia.web.security.WebUserRealm;

import java.io.IOException;

/**
 * A factory for HttpClients that are used when accessing restricted areas.
 */
public class AuthenticatingClientFactory {

	private final LocalCredentials m_userCredentials;
	
	private GenericHttpClient m_authenticatingClient = null;
	private GenericHttpClient m_keySource = null;
	
	/**
	 * @param userCredentials The local user's credentials used to access the restricted area. Must not be null
	 */
	public AuthenticatingClientFactory(LocalCredentials userCredentials) {
		if (userCredentials == null) {
			throw new IllegalArgumentException("userCredentials must not be null");
		}
		
		m_userCredentials = userCredentials;
	}
	
	/**
	 * Convenience constructor that uses ClientInfo.getAuthenticatedClient
	 */
	public AuthenticatingClientFactory() {
		this(ClientInfo.getAuthenticatedClient());
	}
	
	/**
	 * For testing only. Allows subclasses to override the returned test client.
	 * Must be called before getKeySourceClient or createAuthenticatingClient
	 * 
	 * @param authenticatingClient The client to return from createAuthenticatingClient
	 */
	protected void setAuthenticatingClient(GenericHttpClient authenticatingClient) {
		m_authenticatingClient = authenticatingClient;
	}
	
	/**
	 * For testing only. Allows subclasses to override the shared key source returned by getKeySourceClient.
	 * Must be called before getKeySourceClient
	 * 
	 * @param keySource The client to return from getKeySourceClient
	 */
	protected void setKeySourceClient(GenericHttpClient keySource) {
		m_keySource = keySource;
	}
	
	/**
	 * @param url The original String server URL requested that was used to derive this factory
	 * @throws IOException if a problem occurs
	 * @return A client that may be used to connect to the server: url to retrieve the shared key
	 */
	public GenericHttpClient getKeySourceClient(String url) throws IOException {
		if (m_keySource != null) {
			return m_keySource;
		}
		
		return new AuthenticatingHttpClient(SharedKeyServlet.getKeyUrl(url));
	}
	
		
	/**
	 * @param connectToUrl The original String server URL requested, to which this client should be connected
	 * @param sharedKey The shared key to use for authentication
	 * @throws IOException if a problem occurs
	 * @return A client that may be used to connect to the server: connectToUrl
	 */
	public GenericHttpClient createAuthenticatingClient(String connectToUrl, String sharedKey) throws IOException {
		if (m_authenticatingClient != null) {
			return m_authenticatingClient;
		}
		
		return new AuthenticatingHttpClient(getAuthenticatingURL(connectToUrl, sharedKey));
	}

	protected String getAuthenticatingURL(String connectToUrl, String sharedKey) {
		StringBuilder answer = new StringBuilder(connectToUrl);
		
		// We may have URL parameters in the source url and we can't know this ahead of time 
		if (connectToUrl.indexOf("?") < 0) {
			answer.append("?");
		} else {
			answer.append("&");
		}
		
		answer.append(WebUserRealm.USERID);
		answer.append("=");
		answer.append(m_userCredentials.getUserID());
		answer.append("&");
		
		answer.append(WebUserRealm.PWCIPHER);
		answer.append("=");
		answer.append(SecurityUtils.doClientSideEncryption(m_userCredentials, sharedKey));
		
		return answer.toString();
	}
}
