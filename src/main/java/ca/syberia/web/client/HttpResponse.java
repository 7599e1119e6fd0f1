package ca.syberia.web.client;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the HTTP response itself -- the status line, the headers, the body.
 */
public class HttpResponse<B>
{
  /**
   * The Content-Encoding HTTP response header name
   */
  public static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";
  
  /**
   * The Content-Length HTTP response header name
   */
  public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
  

  /**
   * The response status
   */
  private HttpResponseStatus m_status;

  /*
   * Map of response headers, keyed by lower-case header name.
   */
  private final Map<String, String> m_responseHeaders;

  /**
   * The body of the response
   */
  private HttpResponseBody<B> m_body;
  
  /**
   * Initialize this by creating the response headers map.
   */
  public HttpResponse()
  {
    // Keys must be lower case, as setResponseHeader stores them, for getResponseHeader to find
    // them.
    m_responseHeaders = new HashMap<String, String>();
  }

  /**
   * Construct the response through each of the major parts so that a builder
   * can build the response object.
   * @param status the http response status
   * @param headers the response headers
   * @param body the body of the response
   */
  public HttpResponse(final HttpResponseStatus status, final Map<String, String> headers, final HttpResponseBody<B> body)
  {
    m_status = status;
    // The map is kept as passed. Lookups lower-case the name, so keys in this map must already be
    // lower case. HttpResponseBuilder stores them that way.
    m_responseHeaders = headers;
    m_body = body;
  }
  
  /**
   * Clear the response object so that it can be reused. This method simply
   * resets the status, headers and body so that they can be set again.
   */
  public void clear()
  {
    m_status = null;
    // This empties the map given to the constructor, not a copy.
    m_responseHeaders.clear();
    m_body = null;
  }
  
  public HttpResponseStatus getResponseStatus()
  {
    return m_status;
  }
  
  /**
   * @return the HTTP status code (200, 401 etc), or -1 if there is no status
   */
  public int getResponseCode()
  {
    // -1 stands for "no status yet", for example after clear().
    return m_status == null ? -1 : m_status.getResponseCode();
  }
  
  public void setResponseStatus(final HttpResponseStatus status)
  {
    m_status = status;
  }

  /**
   * 
   * @return the HTTP response message (OK, Not Found, etc)
   */

  public String getResponseMessage()
  {
    return m_status == null ? null : m_status.getResponseMessage();
  }
  
  /**
   * Return the response body
   * 
   * @return the response body
   */
  public HttpResponseBody<B> getResponseBody()
  {
    return m_body;
  }

  /**
   * Set the response body -- this is intended to be called once the body has been read
   * 
   * @param body
   *          the body being set
   */
  public void setResponseBody(final HttpResponseBody<B> body)
  {
    m_body = body;
  }

  /**
   * Return the map of response headers
   * 
   * @return the headers map
   */
  public Map<String, String> getResponseHeaders()
  {
    return m_responseHeaders;
  }

  /**
   * Return the value of the response header
   * 
   * @param name
   *          the name of the HTTP response header
   * @return null if it wasn't in the headers map
   */
  public String getResponseHeader(final String name)
  {
    return getResponseHeader(m_responseHeaders, name);
  }

  /**
   * Set a response header
   * 
   * @param name
   *          the name of the HTTP response header
   * @param value
   *          the value of the HTTP response header
   */
  public void setResponseHeader(final String name, final String value)
  {
    setResponseHeader(m_responseHeaders, name, value);
  }
  
  /**
   * Set a response header in the provided headers map
   * 
   * @param headers the headers map
   * @param name
   *          the name of the HTTP response header
   * @param value
   *          the value of the HTTP response header
   */
  static void setResponseHeader(Map<String, String> headers, final String name, final String value)
  {
    // Names are stored in lower case so lookups ignore case. "Content-Length" and "content-length"
    // share one entry, and a later value replaces an earlier one.
    headers.put(name.toLowerCase(), value);
  }
  
  static String getResponseHeader(Map<String, String> headers, final String name)
  {
    // The name is lower-cased the same way as on store, so any casing finds the entry.
    return headers.get(name.toLowerCase());
  }
  
  /**
   * Return the content length of the response
   * 
   * @return the content length of the response
   */
  public int getContentLength()
  {
    final String value = getResponseHeader(HTTP_HEADER_CONTENT_LENGTH);
    // The header comes first. If it is missing or not a number (-1), the body's length is used
    // instead. That can also be -1 for a stream body. For example, "Content-Length: 42" gives 42.
    int contentLength = HttpResponseBuilder.parseContentLength(value);
    if (contentLength < 0 && getResponseBody() != null)
    {
      contentLength = getResponseBody().getLength();
    }
    return contentLength;
  }

  /**
   * Return the content encoding of the response
   * 
   * @return the content encoding of the response (e.g., "gzip" etc)
   */
  public String getContentEncoding()
  {
    return getResponseHeader(HTTP_HEADER_CONTENT_ENCODING);
  }
  
  /**
   * An interface defining common methods on the response body.
   * The response body itself can be something like a String, or
   * an input stream.
   *
   * @param <B> the body. e.g. String, InputStream
   */
  public interface HttpResponseBody<B>
  {
    /**
     * -1 when the length is not known.
     */
    int getLength();
    
    B getBody();
  }
}
