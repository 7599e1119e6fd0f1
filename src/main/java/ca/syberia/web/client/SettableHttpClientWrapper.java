package ca.syberia.web.client;

import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * An extension of HttpClientWrapper that allows the request headers, HTTP version
 * and socket timeout to be set before an HTTP client delegate is set. They are
 * applied to the delegate once it is set.
 */
@NotThreadSafe
public abstract class SettableHttpClientWrapper extends HttpClientWrapper
{

  /**
   * Kept after a delegate is set, so a delegate set later gets the same headers.
   */
  private final Map<String, String> m_headers = new HashMap<String, String>();
  
  /**
   * Only ever goes from false to true. Nothing here switches back to HTTP/1.1.
   */
  private boolean m_useHttpOneDotZero = false;

  /**
   * Starts at 0. setHttpClient always passes this value to the delegate, even if setSocketTimeout
   * was never called.
   */
  private int m_socketTimeout;
  
  /**
   * Volatile makes a newly set delegate visible to other threads. The other fields have no such
   * guard.
   */
  volatile GenericHttpClient m_delegate;
  
  /**
   * Sets the HTTP client delegate for this wrapper and applies the settings
   * made so far.
   */
  public final void setHttpClient(GenericHttpClient theDelegate)
  {
    if (theDelegate == null)
    {
      throw new IllegalArgumentException(
          "the wrapped client must not be null");
    }
    // Assigned before the replay, which reads m_delegate for the timeout.
    m_delegate = theDelegate;
    setVersionAndHeadersAndTimeout(m_delegate);
  }
  
  private void setVersionAndHeadersAndTimeout(GenericHttpClient client)
  {
    // apply the settings stored before the delegate was set
    m_delegate.setSocketTimeout(m_socketTimeout);

    if (m_useHttpOneDotZero)
    {
      client.setUseHTTPOneDotZero();
    }
    // Headers are replayed in HashMap order.
    Iterator<String> iterator = m_headers.keySet().iterator();
    while (iterator.hasNext())
    {
      final String header = iterator.next();
      getHttpClient().setRequestHeader(header, m_headers.get(header));
    }
  }

  @Override
  public void setUseHTTPOneDotZero()
  {
    m_useHttpOneDotZero   = true;
    if (m_delegate != null)
    { 
      m_delegate.setUseHTTPOneDotZero();
    }
  }

  @Override
  public void setSocketTimeout( final int timeoutInMillis )
  {
    m_socketTimeout = timeoutInMillis;
    if (m_delegate != null)
    {
      m_delegate.setSocketTimeout(timeoutInMillis);
    }
  }
    
  /**
   * Set an HTTP request header, on the delegate if there is one, and keep it
   * for any delegate set later
   * @param name the name of the HTTP request header
   * @param value the value for the header
   */
  @Override
  public void setRequestHeader(String name, String value)
  {
    m_headers.put(name, value);
    if (m_delegate != null)
    {
      m_delegate.setRequestHeader(name, value);
    }
  }

    
  @Override
  public int getSocketTimeout()
  {
    // Before a delegate is set, the default is returned, not the stored m_socketTimeout.
    return (m_delegate == null) ? AbstractHttpClient.DEFAULT_SOCKET_TIMEOUT : getHttpClient().getSocketTimeout();
  }
}
