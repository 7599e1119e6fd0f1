package ca.syberia.web;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.ProgressMonitor;
import ca.syberia.web.security.LocalCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Client side help for Single Sign On ("SSO").
 */
public class SSOHttpClient implements GenericHttpClient {

  private URL m_connectToUrl;
  private GenericHttpClient m_authenticatingClient;
  private AuthenticatingClientFactory m_clientFactory;
  private String m_connectToHost;
  private boolean m_useHttpOneDotZero = false;
  private HashMap m_headers = new HashMap();
  /**
   * Keys are cached per host in this instance only. An entry is removed on a 401.
   */
  private HashMap m_hostToKeyMap = new HashMap();

  /**
   * @param url The URL to connect to. Note that this will not connect until you call get or post.
   *     @throws IOException Error trying to parse the URL
   */
  public SSOHttpClient(String url) throws IOException {
    this(url, new AuthenticatingClientFactory());
  }

  /**
   * @param url The URL to connect to. Note that this will not connect until you call get or post.
   * @param credentials Use these alternate credentials for authentication, rather than the ones
   *     from ClientInfo
   *     @throws Exception Error trying to parse the URL
   */
  public SSOHttpClient(String url, LocalCredentials credentials) throws Exception {
    this(url, new AuthenticatingClientFactory(credentials));
  }

  protected SSOHttpClient(String url, AuthenticatingClientFactory clientFactory)
      throws IOException {
    // Checked before parsing, so a null or empty URL raises IllegalArgumentException rather than a
    // URL parse error.
    checkUrl(url);
    m_connectToUrl = new URL(url);
    m_connectToHost = m_connectToUrl.getHost();
    m_clientFactory = clientFactory;
  }

  /**
   * Open a connection to the URL. If it fails with a 401, then it retries one time by requesting a
   * new shared key.
   */
  public void post() throws IOException {
    // Every attempt builds a new client. A second 401 is not retried and stays in the response
    // code.
    getFreshAuthenticatingClient().post();
    if (shouldRetryWithFreshKey()) {
      getFreshAuthenticatingClient().post();
    }
  }

  /**
   * Open a connection to the URL. If it fails with a 401, then it retries one time by requesting a
   * new shared key.
   *
   * @param body The content of the body to post
   */
  public void post(String body) throws IOException {
    getFreshAuthenticatingClient().post(body);
    if (shouldRetryWithFreshKey()) {
      getFreshAuthenticatingClient().post(body);
    }
  }

  public void post(byte[] body, int offset, int length) throws IOException {
    getFreshAuthenticatingClient().post(body, offset, length);
    if (shouldRetryWithFreshKey()) {
      getFreshAuthenticatingClient().post(body, offset, length);
    }
  }

  /**
   * Open a connection to the URL. If it fails with a 401, then it retries one time by requesting a
   * new shared key.
   *
   * @throws IOException Error opening or reading from the connection
   */
  public void get() throws IOException {
    get(null);
  }

  public void get(ProgressMonitor monitor) throws IOException {
    try {
      getFreshAuthenticatingClient().get();
      if (shouldRetryWithFreshKey()) {
        getFreshAuthenticatingClient().get();
      }
    } finally {
      // The monitor is set to 100 even when the request throws.
      if (monitor != null) {
        monitor.setPercentDone(100);
      }
    }
  }

  /**
   * The body as a string of the post
   *
   * @return The body as a string of the post
   */
  public String getResponseBodyAsString() {
    // The response getters read the client from the last attempt. Before any request that client
    // is null.
    return m_authenticatingClient.getResponseBodyAsString();
  }

  /**
   * The response body as a stream
   *
   * @return The response body as a stream
   */
  public InputStream getResponseBodyAsStream() {
    return m_authenticatingClient.getResponseBodyAsStream();
  }

  /**
   * Headers are stored and applied to each newly built client, so they must be set before the
   * request.
   */
  public void setRequestHeader(String headerName, String headerValue) {
    m_headers.put(headerName, headerValue);
  }

  public int getResponseCode() {
    return m_authenticatingClient.getResponseCode();
  }

  public int getContentLength() {
    return m_authenticatingClient.getContentLength();
  }

  public String getContentType() {
    return m_authenticatingClient.getContentType();
  }

  public void setUseHTTPOneDotZero() {
    m_useHttpOneDotZero = true;
  }

  public boolean isResultOK() {
    return m_authenticatingClient.isResultOK();
  }

  public URL getUrl() {
    return m_authenticatingClient.getUrl();
  }

  public String getResponseMessage() {
    return m_authenticatingClient.getResponseMessage();
  }

  protected GenericHttpClient getFreshAuthenticatingClient() throws IOException {
    m_authenticatingClient =
        m_clientFactory.getAuthenticatingClient(m_connectToUrl.toString(), getSharedKey());
    setVersionAndHeaders();
    return m_authenticatingClient;
  }

  private void setVersionAndHeaders() {
    if (m_useHttpOneDotZero) {
      m_authenticatingClient.setUseHTTPOneDotZero();
    }
    Iterator i = m_headers.keySet().iterator();
    while (i.hasNext()) {
      String header = (String) i.next();
      m_authenticatingClient.setRequestHeader(header, (String) m_headers.get(header));
    }
  }

  /**
   * Removing the cached key makes the next getSharedKey call fetch a fresh one. This check is
   * meant to be called only right after a request.
   */
  private boolean shouldRetryWithFreshKey() {
    if (getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
      m_hostToKeyMap.remove(m_connectToHost);
      return true;
    }
    return false;
  }

  private String getSharedKey() throws IOException {
    String sharedKey = getStoredSharedKey();
    if (sharedKey == null) {
      sharedKey = getAndStoreFreshSharedKey();
    }
    return sharedKey;
  }

  private String getStoredSharedKey() {
    return (String) m_hostToKeyMap.get(m_connectToHost);
  }

  /**
   * The key is the whole response body from the key source. On a failed response an IOException is
   * thrown and nothing is cached.
   */
  private String getAndStoreFreshSharedKey() throws IOException {
    GenericHttpClient keyDelegate = m_clientFactory.getKeySourceClient(m_connectToUrl.toString());
    keyDelegate.get();
    if (!keyDelegate.isResultOK()) {
      throw new IOException(
          "Could not retrieve remote key from: " + keyDelegate.getUrl().toString());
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

  public void end() throws IOException {
    m_authenticatingClient.end();
  }

  public DataBuffer getDataBufferReceived() {
    return null;
  }
}
