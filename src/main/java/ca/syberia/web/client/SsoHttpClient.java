package ca.syberia.web.client;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.security.LocalCredentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP client that automatically connects to the specified URL as an autheniticated client. If it receives 
 * a 401 response from the server, it will reset its shared key and say try again. This allows the server to 
 * cycle its shared key without affecting any client. And will not stop working if the server is reset.
 * 
 * The shared key may be the same for several servers.
 */
public class SsoHttpClient  extends SettableHttpClientWrapper{
	private final URL m_connectToUrl;
	private final AuthenticatingClientFactory m_clientFactory;
	private final String m_connectToHost;
	private final Map<String, String> m_hostToKeyMap = new HashMap<String, String>();

	/**
	 * Constructor using the default authenticating client factory. 
	 * @param url The url to which to send.
	 * @throws MalformedURLException If the URL is malformed.
	 */
	public SsoHttpClient(String url) throws MalformedURLException {
		this(url, new AuthenticatingClientFactory());
	}
	
	/**
	 * Constructor using the supplied local credentials to get the shared key.
	 * @param localCredentials The local credentials to use.
	 * @param url The url to which to send.
	 * @throws MalformedURLException If the URL is malformed.
	 */
	public SsoHttpClient(String url, LocalCredentials localCredentials) throws MalformedURLException {
		this(url, new AuthenticatingClientFactory(localCredentials));
	}
	
	/**
	 * Constructor using the supplied local client to get the shared key. Note that in this case, if the 401 code
	 * occurs, it will not control the producer of the shared key, so there must be some way to synchronize the 
	 * two.
	 * @param url The url to which to send.
	 * @param clientFactory The client factory to use to generate the client to the authenticating service.
	 * @throws MalformedURLException If the URL is malformed.
	 */
	public SsoHttpClient(String url, AuthenticatingClientFactory clientFactory) throws MalformedURLException {
		// Null or empty fails here with IllegalArgumentException, before new URL could report it
		// as malformed.
		checkUrl(url);
		//let this throw if the destination url is malformed:
		m_connectToUrl = new URL(url);
		m_connectToHost = m_connectToUrl.getHost();
		m_clientFactory = clientFactory;
	}

	/**
	 * Each call builds a new delegate, so the key is reused but the client is not. After a 401 the
	 * key is dropped and the request is sent exactly once more with a newly fetched key. A second
	 * 401 is not retried: the caller sees it through the response code, and the new key stays
	 * stored.
	 */
	@Override
	public void post() throws IOException {
		installFreshAuthenticatingClient().post();
		if (shouldRetryWithFreshKey()) {
			installFreshAuthenticatingClient().post();
		}
	}

	@Override
	public void post(String body) throws IOException {
		installFreshAuthenticatingClient().post(body);
		if (shouldRetryWithFreshKey()) {
			installFreshAuthenticatingClient().post(body);
		}
	}

	@Override
	public void post(byte[] body, int offset, int length) throws IOException {
		installFreshAuthenticatingClient().post(body, offset, length);
		if (shouldRetryWithFreshKey()) {
			installFreshAuthenticatingClient().post(body, offset, length);
		}
	}

	@Override
	public void get() throws IOException {
		installFreshAuthenticatingClient().get();
		if (shouldRetryWithFreshKey()) {
			installFreshAuthenticatingClient().get();
		}
	}

	@Override
	public void get(ProgressMonitor monitor) throws IOException {
		// The monitor is not passed on to the delegate. It is only marked done, and the finally
		// block does that even when the request throws.
		try {
			get();
		} finally {
			if (monitor != null) {
				monitor.setDone(this);
			}
		}
	}
	
	/**
	 * Installs an authenticating client based on a fresh shared key. Not usually called from user code.
	 * @return The authenticating HTTP client created.
	 * @throws IOException If there is a problem talking to the server.
	 */
	protected GenericHttpClient installFreshAuthenticatingClient() throws IOException {
		// getSharedKey runs before the factory call and may itself send a request to the key
		// source.
		GenericHttpClient client = m_clientFactory.createAuthenticatingClient(m_connectToUrl.toString(), getSharedKey());
		setHttpClient(client);
		return client;
	}
	
	private boolean shouldRetryWithFreshKey() throws IOException {
		if (getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// The rejected delegate is ended before a new one replaces it on the retry.
			m_delegate.end();
			//flush existing key: next call will get the new one.
			//(case: user invoked get, got unautorized, but appears that we have to try again.
			m_hostToKeyMap.remove(m_connectToHost);
			return true;
		}
		return false;
	}
	
	private String getSharedKey() throws IOException {
		String sharedKey = getStoredSharedKey();
		if (sharedKey == null ) {
			sharedKey = getAndStoreFreshSharedKey();
		}
		return sharedKey;
	}

	private String getStoredSharedKey() {
		return m_hostToKeyMap.get(m_connectToHost);
	}
	/**
	 * Any non-2xx answer from the key source throws and stores nothing, so the next call asks the
	 * key source again. The response body, as returned, becomes the key.
	 */
	private String getAndStoreFreshSharedKey() throws IOException {
		GenericHttpClient keyDelegate = m_clientFactory.getKeySourceClient(m_connectToUrl.toString());
		keyDelegate.get();
		if (! keyDelegate.isResultOK()) {
			throw new IOException("Could not retrieve remote key from: " + keyDelegate.getUrl().toString());
		}
		String sharedKey = keyDelegate.getResponseBodyAsString();
		m_hostToKeyMap.put(m_connectToHost, sharedKey);
		return sharedKey;
	}

	private void checkUrl(String url) {
		if (url == null || url.equals("")) {
			throw new IllegalArgumentException("apolloServerUrl must not be null or empty");
		}
	}

	@Override
	public DataBuffer getDataBufferReceived() {
		return null; 
	}
	
	/**
	 * If there is no delegate yet, one is installed on demand. A failure is only logged, so this
	 * can still return null.
	 */
	protected GenericHttpClient getHttpClient() {
		if (null == m_delegate) {
			try {
				installFreshAuthenticatingClient();
			} catch (IOException e) {
				Log.error(this, 0, "Unable to obtain an authenticating client.", e);
			}
		}
		return m_delegate;
	}

}
