package ca.syberia.web.client;

import ca.syberia.util.ByteArray;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Build an HTTP Request. This class provides a set of convenience methods to set the different
 * values of an HTTP request.
 * Each method returns the HttpRequestBuilder instance so as to allow
 * chaining such as via: setMethod(HttpMethod.GET).setUrl... 
 *  
 */
public class HttpRequestBuilder
{
  /**
   * GET stays the method unless setMethod is called.
   */
  private HttpMethod m_method = HttpMethod.GET;
  private URL m_url;
  /**
   * This one map is handed to every request built. Requests from the same builder share it, so a
   * later setRequestHeader, or clear() on any of those requests, changes them all.
   */
  private final Map<String,String> m_requestHeaders = new HashMap<String, String>();
  private HttpRequest.HttpRequestBody m_body;

  /**
   * Build the request that had previously been set up.
   * @return the request set up through the HttpRequestBuilder
   */
  public HttpRequest build()
  {
    // The current body object is shared in the same way between requests built from this builder.
    return new HttpRequest(m_method, m_url, m_requestHeaders, m_body);
  }
  
  /**
   * The method of this request. The default is GET
   * @param method the method for this request (e.g., POST)
   * @return this instance of the builder
   */
  public HttpRequestBuilder setMethod(HttpMethod method)
  {
    m_method = method;
    return this;
  }

  /**
   * Set the URL, which is built from the string
   * @param url the string representation of the URL of this request
   * @return this instance of the builder
   * @exception MalformedURLException if the string isn't a valid URL
   */
  public HttpRequestBuilder setUrl(String url) throws MalformedURLException
  {
    // new URL throws before m_url changes, so a failed call keeps the previous URL.
    setUrl(new URL(url));
    return this;
  }

  /**
   * Set the URL for this request
   * @param url the address for the resource
   * @return this instance of the builder
   */
  public HttpRequestBuilder setUrl(URL url)
  {
    m_url = url;
    return this;
  }

  /**
   * Set an HTTP request header
   * @param name the name of the HTTP request header
   * @param value the value to pair with the name in the request
   * @return this instance of the builder
   */
  public HttpRequestBuilder setRequestHeader(String name, String value)
  {
    m_requestHeaders.put(name, value);
    return this;
  }

  /**
   * Set the body (content) of the request to be an array of bytes
   * @param bodyArray the content data as a byte array
   * @return this instance of the builder
   */
  public HttpRequestBuilder setBodyArray(ByteArray bodyArray)
  {
    // Each body setter replaces any earlier body. The last call wins.
    m_body = new HttpRequest.ByteArrayHttpRequestBody(bodyArray);
    return this;
  }

  /**
   * Set the body (content) of the request through an output stream
   * @param bodyStream
   * @return this instance of the builder
   */
  public HttpRequestBuilder setBodyStream(ByteArrayOutputStream bodyStream)
  {
    m_body = new HttpRequest.OutputStreamHttpRequestBody(
        bodyStream);
    return this;
  }

  /**
   * Set the body (content) of the request to be the provided content
   * @param body the content itself
   * @return this instance of the builder
   */
  public HttpRequestBuilder setBody(HttpRequest.HttpRequestBody body)
  {
    m_body = body;
    return this;
  }
}
