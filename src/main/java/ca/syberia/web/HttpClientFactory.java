/*
 * Hands out GenericHttpClient instances of three kinds: plain, authenticating and retrying. Each
 * getter returns the client stored by the matching setter if one was stored; otherwise it builds a
 * new one, which is not kept. Most getters record the requested URL for getLastUrlUsed. Retrying
 * clients wrap a plain or non-blocking client in HttpRetryClient, and the retry rule is chosen by
 * the flag fixed at construction.
 */
package ca.syberia.web;

import ca.syberia.web.client.AuthenticatingClientFactory;
import ca.syberia.web.client.HttpClientNonBlockingResponseBody;
import ca.syberia.web.client.SsoHttpClient;
import ca.syberia.web.security.LocalCredentials;

import java.io.IOException;
import java.net.MalformedURLException;

public class HttpClientFactory {

	/**
	 * Filled only by the setters; while null, each getter call builds a fresh client.
	 */
	private GenericHttpClient m_authClient = null;
	private GenericHttpClient m_client = null;
	/**
	 * Shared by both retry getters, so one setRetryClient call overrides both.
	 */
	private GenericHttpClient m_retryClient;
	private String m_lastUrlUsed = null;

	/**
	 * When true, retry clients also get a timeout-backoff forwarder and retry on connection
	 * resets.
	 */
	private final boolean m_useTimeoutBackoffClient;
	
	public HttpClientFactory() {
		this(false);
	}
	public HttpClientFactory(boolean useTimeoutBackoffClient) {
		m_useTimeoutBackoffClient = useTimeoutBackoffClient;
	}

	public GenericHttpClient getAuthenticatingClient(String url) throws MalformedURLException {
		if (m_authClient == null) {
			return new SsoHttpClient(url);
		}
		return m_authClient;
	}

	public GenericHttpClient getAuthenticatingClient(String url, LocalCredentials credentials) throws MalformedURLException {
		m_lastUrlUsed = url;
		if (m_authClient == null) {
			// Like the overload above, but the SsoHttpClient receives an
			// AuthenticatingClientFactory built from the credentials.
			return new SsoHttpClient(url, new AuthenticatingClientFactory(credentials));
		}
		return m_authClient;
	}

	public GenericHttpClient getHttpClient(String connectToUrl) throws MalformedURLException {
		m_lastUrlUsed = connectToUrl;
		if (m_client == null) {
			return createVanillaClient(connectToUrl);		
		}
		return m_client;
	}

	public GenericHttpClient getHttpClient(String url, int numRetries, int retryInterval) 
			throws IOException {
		m_lastUrlUsed = url;
		// When a retry client was set, numRetries and retryInterval are ignored and that client is
		// returned as is.
		if (m_retryClient == null) {
			GenericHttpClient theClient = createVanillaClient(url);
			return createRetryClient(numRetries, retryInterval, theClient);
			
		}
		return m_retryClient;
	}
	/**
	 * Package-private, so code in the same package, such as a subclass, can replace the plain
	 * client that the retry getter wraps.
	 */
	GenericHttpClient createVanillaClient(String url) throws MalformedURLException {
		return new HttpClient(url);
	}

	public GenericHttpClient getHttpClientNonBlockingResponseBody(String url, int numRetries, int retryInterval) 
			throws IOException {
		m_lastUrlUsed = url;
		if (m_retryClient == null) {
			GenericHttpClient theClient = new HttpClientNonBlockingResponseBody(url);
			return createRetryClient(numRetries, retryInterval, theClient);
		}
		return m_retryClient;
	}

	private GenericHttpClient createRetryClient(int maxTries, int timeBetweenRetries, GenericHttpClient vanillaClient) {
		HttpRetryClient.RetryDecision retryDecision;

		// Backoff mode retries on connection reset and interrupted IO, and places the forwarder
		// between the retry client and the plain client; otherwise only interrupted IO is retried.
		if (m_useTimeoutBackoffClient) {
			retryDecision = new HttpRetryClient.RetryOnConnectionResetAndInterruptedIO();
			vanillaClient = new HttpTimeoutBackoffClientForwarder(vanillaClient, retryDecision);
		} else {
			retryDecision = new HttpRetryClient.RetryOnInterruptedIO();
		}

		HttpRetryClient httpRetryClient = new HttpRetryClient(vanillaClient, retryDecision);
		httpRetryClient.setMaxTries(maxTries);
		httpRetryClient.setTimeBetweenRetriesms(timeBetweenRetries);
		
		return httpRetryClient;
	}

	public String getLastUrlUsed() {
		return m_lastUrlUsed;
	}

	public void setAuthenticatingClient(GenericHttpClient authClient) {
		m_authClient = authClient;
	}

	public void setHttpClient(GenericHttpClient authClient) {
		m_client = authClient;
	}

	public void setRetryClient(GenericHttpClient retryClient) {
		m_retryClient = retryClient;
	}

}
