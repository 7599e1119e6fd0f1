package ca.syberia.web;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.ProgressMonitor;
import ca.syberia.web.security.LocalCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Client side help for Single Sign On (SSO).
 */
public class SSOHttpClientHelper implements GenericHttpClient {

  private String m_connectToUrl;
  private GenericHttpClient m_delegate;
  private LocalCredentials m_credentials;
  private HttpClientFactory m_factory;
  private final Map<String, String> m_requestHeaders = new HashMap<String, String>();
  private boolean m_useHttpOneDotZero = false;

  /**
   * This set is shared by all instances and keyed by URL without its query string. Entries are
   * never removed.
   */
  private static HashSet s_connectTosThatNeedAuthentication = new HashSet();

  /**
   * Without credentials, the factory chooses which credentials to use.
   */
  public SSOHttpClientHelper(String url) throws Exception {
    init(url, null);
  }

  public SSOHttpClientHelper(String url, LocalCredentials credentials) throws Exception {
    m_credentials = credentials;
    init(url, null);
  }

  protected SSOHttpClientHelper(String url, HttpClientFactory factory) throws Exception {
    init(url, factory);
  }

  private void init(String url, HttpClientFactory factory) throws Exception {
    m_connectToUrl = url;
    initFactory(factory);
    initDelegate();
  }

  private void initFactory(HttpClientFactory factory) {
    if (factory == null) {
      m_factory = new HttpClientFactory();
    } else {
      m_factory = factory;
    }
  }

  /**
   * A URL already known to need authentication skips the unauthenticated attempt.
   */
  private void initDelegate() throws Exception {
    if (recallNeedsAuthentication(m_connectToUrl)) {
      setAuthenticatingClient();
    } else {
      m_delegate = m_factory.getHttpClient(m_connectToUrl);
    }
  }

  /**
   * @return true if the delegates were switched.
   * @throws IOException
   */
  private boolean switchDelegates() throws IOException {
    if (getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
      // The unauthenticated delegate is ended before it is replaced.
      m_delegate.end();
      setAuthenticatingClient();
      return true;
    }
    return false;
  }

  /**
   * The new delegate starts fresh, so the stored HTTP version and headers are replayed before any
   * request is made.
   */
  private void setAuthenticatingClient() throws IOException {
    if (m_credentials == null) {
      m_delegate = m_factory.getAuthenticatingClient(m_connectToUrl);
    } else {
      m_delegate = m_factory.getAuthenticatingClient(m_connectToUrl, m_credentials);
    }
    if (m_useHttpOneDotZero) {
      m_delegate.setUseHTTPOneDotZero();
    }
    for (Map.Entry<String, String> header : m_requestHeaders.entrySet()) {
      m_delegate.setRequestHeader(header.getKey(), header.getValue());
    }
    rememberNeedsAuthentication(m_connectToUrl);
  }

  /**
   * Open a connection to the URL. If connectToUrl is a url that previously required
   * authentication, then it will just authenticate. If it is a url that did not previously require
   * authentication, then it will open a connection without authentication, and the initial post
   * will fail and flip over to the authentication mode.
   */
  public void post() throws IOException {
    m_delegate.post();
    if (switchDelegates()) {
      m_delegate.post();
    }
  }

  /**
   * @param body The content of the body to post
   *     @throws IOException Error opening or writing to the connection
   */
  public void post(String body) throws IOException {
    m_delegate.post(body);
    if (switchDelegates()) {
      m_delegate.post(body);
    }
  }

  public void post(byte[] body, int offset, int length) throws IOException {
    m_delegate.post(body, offset, length);
    if (switchDelegates()) {
      m_delegate.post(body, offset, length);
    }
  }

  /**
   * Open a connection to the URL.
   *
   * @throws IOException Error opening or reading from the connection
   */
  public void get() throws IOException {
    get(null);
  }

  public void get(ProgressMonitor monitor) throws IOException {
    try {
      m_delegate.get();
      if (switchDelegates()) {
        m_delegate.get();
      }
    } finally {
      if (monitor != null) {
        monitor.setPercentDone(100);
      }
    }
  }

  private void rememberNeedsAuthentication(String connectToUrl) {
    // The query string is dropped, so a path needing authentication is remembered for every
    // parameter set.
    s_connectTosThatNeedAuthentication.add(HtmlUtilities.chopQueryString(connectToUrl));
  }

  private boolean recallNeedsAuthentication(String connectToUrl) {
    return s_connectTosThatNeedAuthentication.contains(
        HtmlUtilities.chopQueryString(connectToUrl));
  }

  /**
   * The body as a string
   *
   * @return the response body as a string
   */
  public String getResponseBodyAsString() {
    return m_delegate.getResponseBodyAsString();
  }

  /**
   * The response body as a stream
   *
   * @return the response body as a stream
   */
  public InputStream getResponseBodyAsStream() {
    return m_delegate.getResponseBodyAsStream();
  }

  public void setRequestHeader(String headerName, String headerValue) {
    // The header is stored so that it can be replayed if the delegate is switched later.
    m_requestHeaders.put(headerName, headerValue);
    m_delegate.setRequestHeader(headerName, headerValue);
  }

  public int getResponseCode() {
    return m_delegate.getResponseCode();
  }

  public int getContentLength() {
    return m_delegate.getContentLength();
  }

  public String getContentType() {
    return m_delegate.getContentType();
  }

  public void setUseHTTPOneDotZero() {
    m_useHttpOneDotZero = true;
    m_delegate.setUseHTTPOneDotZero();
  }

  public boolean isResultOK() {
    return m_delegate.isResultOK();
  }

  public URL getUrl() {
    return m_delegate.getUrl();
  }

  public String getResponseMessage() {
    return m_delegate.getResponseMessage();
  }

  public void end() throws IOException {
    m_delegate.end();
  }

  public DataBuffer getDataBufferReceived() {
    return null;
  }
}
