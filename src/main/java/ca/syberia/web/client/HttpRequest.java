package ca.syberia.web.client;

import ca.syberia.util.ByteArray;
import ca.syberia.util.exceptions.ExceptionsHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an HTTP request.
 * <p>
 * It includes the request method (GET, POST etc), the URL, the request headers,
 * and optionally a request body. The headers are stored in a map and the body
 * is an implementation of HttpRequestBody.
 */

public class HttpRequest
{
  /* ----- constants ----- */
  static final String HTTP_VERSION_1_1 = "HTTP/1.1";

  /**
   * isHttpOneDotZero compares m_httpVersion with this exact string, so setUseHttpOneDotZero must
   * store this constant and no equal-looking copy.
   */
  private static final String HTTP_VERSION_1_0 = "HTTP/1.0";

  /**
   * Written between the header name and its value. One space follows it, so a header goes out as
   * "Name: value".
   */
  private static final byte HEADER_FIELD_SEPARATOR = ':';

  /* every http line ends with a \r and a \n */
  private static final byte HTTP_LINE_END_BYTES[] =
  { '\r', '\n' };

  /* ----- instance fields ----- */
  private HttpMethod m_method;

  /**
   * Only the file part of this URL (path plus query) goes on the request line. Host and port are
   * not written by this class.
   */
  private final URL m_url;

  /*
   * maps of headers
   */
  private final Map<String, String> m_requestHeaders;

  /*
   * the body of the request itself when posting data. It writes itself
   * directly to the output stream.
   */
  private HttpRequestBody m_body;

  /**
   * m_httpVersion and m_httpVersionBytes must always match. Change them only through
   * setHttpVersion.
   */
  private String m_httpVersion;

  /**
   * The encoded version is cached so that each write does not encode it again.
   */
  private byte[] m_httpVersionBytes;

  /**
   * Initialize this request. This sets the default HTTP version to HTTP/1.1
   */
  public HttpRequest(URL url)
  {
    // A fresh mutable map is passed so that setRequestHeader and clear work on a request built
    // this way.
    this(HttpMethod.GET, url, new HashMap<String, String>(),
        (HttpRequestBody) null);
  }

  /**
   * Initialize this request
   * 
   * @param method
   * @param url
   * @param requestHeaders
   * @param bodyArray
   */
  public HttpRequest(HttpMethod method, URL url,
      Map<String, String> requestHeaders, ByteArray bodyArray)
  {
    // The wrapper holds the ByteArray itself. What is sent is read from it when write runs, not
    // when the request is made.
    this(method, url, requestHeaders, new ByteArrayHttpRequestBody(bodyArray));
  }

  /**
   * Initialize this request
   * 
   * @param method
   * @param url
   * @param requestHeaders
   * @param bodyStream
   */
  public HttpRequest(HttpMethod method, URL url,
      Map<String, String> requestHeaders, ByteArrayOutputStream bodyStream)
  {
    // The stream is read only when the body is written. Bytes added to it after construction are
    // still sent, and the length is its size at that moment.
    this(method, url, requestHeaders, new OutputStreamHttpRequestBody(
        bodyStream));
  }

  /**
   * Initialize this request
   * 
   * @param method
   * @param url
   * @param requestHeaders
   */
  public HttpRequest(HttpMethod method, URL url,
      Map<String, String> requestHeaders)
  {
    this(method, url, requestHeaders, (HttpRequestBody) null);
  }

  /**
   * Initialize this request
   * 
   * @param method
   * @param url
   * @param requestHeaders
   * @param body
   */
  public HttpRequest(HttpMethod method, URL url,
      Map<String, String> requestHeaders, HttpRequestBody body)
  {
    // Set first so that m_httpVersionBytes is never null when write runs.
    setHttpVersion(HTTP_VERSION_1_1);

    m_method = method;
    m_url = url;
    // A caller's map is used as is, not copied. Later changes by the caller show up in the
    // request, and clear() empties the caller's map.
    m_requestHeaders = requestHeaders == null ? new HashMap<String, String>()
        : requestHeaders;
    m_body = body;
  }

  /**
   * Clear the body and the headers so that this object can be reused for
   * another request.
   */
  public void clear()
  {
    // Method, URL and HTTP version are kept. Only the body and the headers are reset.
    m_body = null;
    m_requestHeaders.clear();
  }

  /**
   * 
   * @return the URL
   */
  public URL getUrl()
  {
    return m_url;
  }

  /**
   * Use HTTP/1.0 instead of the default HTTP/1.1
   */
  public void setUseHttpOneDotZero()
  {
    setHttpVersion(HTTP_VERSION_1_0);

  }

  private void setHttpVersion(final String version)
  {
    m_httpVersion = version;
    try
    {
      // Every Java platform supports UTF-8, so the catch should not be reached. The version
      // strings are ASCII, so one char becomes one byte.
      m_httpVersionBytes = version.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      ExceptionsHelper.expectNoCheckedExceptions(e);
    }
  }

  /**
   * Return the request method
   * 
   * @return the method
   */
  public HttpMethod getMethod()
  {
    return m_method;
  }

  public void setMethod(HttpMethod method)
  {
    m_method = method;
  }

  /**
   * Set the body, the content to POST.
   * 
   * @param body
   *          the data to post.
   */
  public void setBody(HttpRequestBody body)
  {
    m_body = body;
  }

  /**
   * Return the body of the request
   * 
   * @return the body if it's been set. Could be null.
   */
  public HttpRequestBody getBody()
  {
    return m_body;
  }

  /**
   * Set the body (content of the request), but as a stream
   * 
   * @param bodyStream
   *          the stream containing the post content.
   */
  public void setBodyStream(ByteArrayOutputStream bodyStream)
  {
    setBody(new OutputStreamHttpRequestBody(bodyStream));
  }

  /**
   * Set the body (content of the request).
   * 
   * @param bodyArray
   *          the body data being set
   */
  public void setBodyArray(ByteArray bodyArray)
  {
    setBody(new ByteArrayHttpRequestBody(bodyArray));
  }

  /**
   * 
   * @return true iff this connection should use HTTP 1.0
   */
  public boolean isHttpOneDotZero()
  {
    // False unless setUseHttpOneDotZero has been called, because every constructor sets HTTP/1.1.
    return m_httpVersion.equals(HTTP_VERSION_1_0);
  }

  public String getHttpVersion()
  {
    return m_httpVersion;
  }

  /**
   * Set an HTTP request header.
   * 
   * @param name
   *          the name of the header
   * @param value
   *          the value of the header (e.g., "100")
   */
  public void setRequestHeader(String name, String value)
  {
    m_requestHeaders.put(name, value);
  }

  /**
   * Set the specified request header if it wasn't already set
   * 
   * @param name
   *          the header to be set (e.g., Host)
   * @param value
   *          the default value (e.g., host.example:8888).
   */
  public void setRequestHeaderIfNotAlreadySet(String name, String value)
  {
    // A header that is mapped to null counts as unset and is overwritten.
    if (!(m_requestHeaders.containsKey(name) && (m_requestHeaders.get(name) != null)))
    {
      setRequestHeader(name, value);
    }
  }

  /**
   * Write the request to the provided output stream
   * 
   * @param outputStream
   *          a stream to write to
   * @throws IOException
   */
  public void write(OutputStream outputStream) throws IOException
  {
    writeRequestFirstLine(outputStream);
    writeHeaders(outputStream);
    // The request line and headers are flushed before the body, so a buffered stream sends them
    // even when there is no body.
    outputStream.flush();
    // With no body, nothing follows the blank line that ends the headers.
    if (m_body != null)
    {
      m_body.writeTo(outputStream);
    }
  }

  /*
   * Write the first line of the request. This is like the method (GET, POST,
   * HEAD) followed by the URL requested (e.g., /), followed by the http
   * version.
   */
  private void writeRequestFirstLine(OutputStream outputStream)
      throws IOException
  {
    // only the path and query of the URL go on the request line

    String url = getUrl().getFile();
    if (!url.startsWith("/"))
    {
      url = "/" + url;
    }
    outputStream.write(getMethod().getBytes());
    outputStream.write(' ');
    outputStream.write(url.getBytes("UTF-8"));
    outputStream.write(' ');
    outputStream.write(m_httpVersionBytes);
    // CRLF ends the request line, as HTTP requires.
    outputStream.write(HTTP_LINE_END_BYTES);
  }

  /*
   * The format of a header line: x: y \r\n where x is the header name and y
   * is the header value.
   */
  private void writeHeaders(OutputStream outputStream)
      throws UnsupportedEncodingException, IOException
  {
    // HashMap order is not insertion order, so headers are sent in no fixed order.
    for (Map.Entry<String, String> header : m_requestHeaders.entrySet())
    {
      writeHeader(outputStream, header);
    }
    // This empty line ends the header block. It is needed even when there are no headers.
    outputStream.write(HTTP_LINE_END_BYTES);
  }

  private void writeHeader(OutputStream outputStream,
      Map.Entry<String, String> header) throws UnsupportedEncodingException,
      IOException
  {
    String key = header.getKey();
    String value = header.getValue();

    // Names and values are written unescaped, so they must not contain CR or LF.
    outputStream.write(key.getBytes("UTF-8"));
    outputStream.write(HEADER_FIELD_SEPARATOR);
    outputStream.write(' ');
    outputStream.write(value.getBytes("UTF-8"));
    outputStream.write(' ');
    outputStream.write(HTTP_LINE_END_BYTES);
  }

  /**
   * The data that is to be written as the body of the request. An
   * implementation is responsible for writing itself to the output stream as
   * well as returning its content type and content length.
   */
  public interface HttpRequestBody
  {
    /**
     * The content type to be POSTed as
     * 
     * @return the content type of this body of content
     */
    public String getPostContentType();

    /**
     * Return the actual content or body data length
     * 
     * @return the data length in bytes
     */
    public int getContentLength();

    /**
     * Write the content to the destination stream.
     * 
     * @param outputStream
     *          the destination stream for the content
     * @throws IOException
     *           if a problem was encountered writing to the stream
     */
    public void writeTo(OutputStream outputStream) throws IOException;
  }

  /**
   * This provides a body to HTTP requests that are composed of content
   * already written to an output stream, sent as form data.
   */
  public static class OutputStreamHttpRequestBody implements HttpRequestBody
  {
    /**
     * The content type is form data, and the length is the stream's size when it is asked for.
     */
    private final ByteArrayOutputStream m_bodyStream;

    /**
     * Initialize this with the stream holding the content
     */
    public OutputStreamHttpRequestBody(ByteArrayOutputStream bodyStream)
    {
      m_bodyStream = bodyStream;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException
    {
      m_bodyStream.writeTo(out);
    }

    @Override
    public int getContentLength()
    {
      // Counts the bytes written to the stream so far. It must match what writeTo sends, so write
      // nothing more in between.
      return m_bodyStream.size();
    }

    @Override
    public String getPostContentType()
    {
      return AbstractHttpClient.HTTP_FORM;
    }

  }

  /**
   * This class represents the body data in the form of a ByteArray.
   */
  public static class ByteArrayHttpRequestBody implements HttpRequestBody
  {
    private final ByteArray m_bodyArray;

    /**
     * Constructor -- save the data
     * 
     * @param bodyArray
     *          the data to be posted
     */
    public ByteArrayHttpRequestBody(ByteArray bodyArray)
    {
      m_bodyArray = bodyArray;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException
    {
      m_bodyArray.write(out);
    }

    @Override
    public int getContentLength()
    {
      return m_bodyArray.getLength();
    }

    @Override
    public String getPostContentType()
    {
      // No content type. Callers of getPostContentType must allow for null.
      return null;
    }

  }

  /**
   * This defines the body data to be a string, and the content type to be
   * URL encoded when writing output.
   */
  public static class StringHttpRequestBody implements HttpRequestBody
  {
    private final String m_string;

    /**
     * Constructor
     * 
     * @param string
     *          the string model for the request
     */
    public StringHttpRequestBody(String string)
    {
      m_string = string;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException
    {
      // Sent as UTF-8, so getContentLength must count encoded bytes, not chars.
      out.write(m_string.getBytes("UTF-8"));
    }

    @Override
    public String getPostContentType()
    {
      return AbstractHttpClient.HTTP_FORM;
    }

    /**
     * For example, "é" is one char but two UTF-8 bytes, so it gives 2.
     */
    @Override
    public int getContentLength()
    {
      // length of the encoded bytes that writeTo sends
      return m_string.getBytes(StandardCharsets.UTF_8).length;
    }
  }
}
