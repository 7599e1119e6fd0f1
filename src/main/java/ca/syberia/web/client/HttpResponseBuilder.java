package ca.syberia.web.client;

import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds an HTTP response from the server's input stream.
 * <p>
 * The status line and the headers are read here and passed to the handler,
 * which may abort. The body is read by the subclass.
 */
public abstract class HttpResponseBuilder<B>
{
  /**
   * With 0, a line that ends at its colon, such as "X-Empty:", is accepted with an empty value.
   */
  private static final int MINIMUM_HEADER_VALUE_LENGTH = 0;

  /**
   * A status code is always exactly three digits.
   */
  private final static int RESPONSE_CODE_LENGTH = 3;

  private static final String HTTP = "HTTP";

  private final int m_logVerbosity;

  /**
   * Holds the state of the build in progress, so one instance must not run two builds at once.
   */
  private Map<String, String> m_headers = new HashMap<String, String>();

  private HttpResponseStatus m_status;

  /**
   * The constructor
   * @param logVerbosity the logging level for messages
   */
  public HttpResponseBuilder(int logVerbosity)
  {
    m_logVerbosity = logVerbosity;
  }

  /**
   * Read the status line, the headers and the body from the input stream and
   * pass the completed response to the handler.
   * 
   * @param monitor
   *          the progress monitor
   * @param key
   *          the server the response came from
   * @param cookies
   *          the cookies updated from the response headers
   * @param inputStream
   *          the stream the response is read from
   * @param url
   *          the URL of the request
   * @param handler
   *          the handler for statuses and headers
   * @return the state from the handler
   * @exception IOException
   *              if an I/O error occurred (socket etc)
   */
  public HttpResponseHandler.State build(ProgressMonitor monitor,
      AbstractHttpClient.ServerKey key, CookieHolder cookies,
      InputStream inputStream, String url,
      HttpResponseHandler<B> handler) throws IOException
  {
    // A new map for each build, so a response built earlier keeps its own headers.
    m_headers = new HashMap<String, String>();
    // On ABORT, cookies are not updated, no body is read, and onCompleted is not called. The
    // stream is left just after the status line or the headers.
    if (readHeaders(inputStream, handler) == HttpResponseHandler.State.ABORT)
    {
      return HttpResponseHandler.State.ABORT;
    }
    monitor.setPercentDone(this, 5);

    /*
     * add response set-cookie headers.
     */
    cookies.addRequestCookieFromResponse(key, m_headers);
    monitor.setDone(this);
    // The body may still be unread, as with a stream body.
    HttpResponse.HttpResponseBody<B> body = readBody(m_status, m_headers, inputStream, url);

    HttpResponse<B> response = new HttpResponse<B>(m_status, m_headers, body);
    // Called only on success. IOExceptions propagate to the caller, and onFailure is not called
    // here.
    handler.onCompleted(response);

    return HttpResponseHandler.State.CONTINUE;
  }

  protected final int getLogVerbosity()
  {
    return m_logVerbosity;
  }

  /**
   * Return the body of the response
   * 
   * @param status the response status
   * @param responseHeaders the response headers
   * @param inputStream
   *          the stream the body is read from
   * @param urlForErrorMessage the URL of the request
   * @return the body of the response
   * @throws IOException
   */
  protected abstract HttpResponse.HttpResponseBody<B> readBody(HttpResponseStatus status, Map<String, String> responseHeaders,
      InputStream inputStream, String urlForErrorMessage) throws IOException;

  /**
   * 
   * @param name
   *          the name of the HTTP response header
   * @return null if it wasn't in the headers map
   */
  protected String getResponseHeader(final String name)
  {
    return HttpResponse.getResponseHeader(m_headers, name);
  }

  /*
   * Read the status line and all of the headers. Store the headers as a map of
   * keys and values; a repeated header keeps its last value.
   */
  private HttpResponseHandler.State readHeaders(InputStream inputStream, HttpResponseHandler<B> handler) throws IOException
  {
    StringBuilder line = readResponseLine(inputStream);
    if (Log.isOn(m_logVerbosity))
    {
      Log.report(this, 2, m_logVerbosity, "Got Response: [" + line
          + "].  Line length: " + (line == null ? 0 : line.length()));
    }
    // the first header must exist
    int index;

    // The line must start with "HTTP" in any case and contain a space with at least three chars
    // after it. For example, in "HTTP/1.1 200" the space is at 8 and 11 < 12. An empty line at end
    // of stream fails this check.
    if (!(line != null && startsWithIgnoreCase(line, HTTP) && (index = line.indexOf(" ")) != -1 && (index + RESPONSE_CODE_LENGTH < line.length())))
    {
      throw new IOException("Improper HTTP header: [" + line + ']');
    }

    /* the response line is of the form: HTTP/1.0 200 OK */
    index++;
    int code;
    try
    {
      // For example, "HTTP/1.1 404 Not Found" gives index 9 and the substring "404".
      code = Integer.parseInt(line.substring(index, index
          + RESPONSE_CODE_LENGTH));
    }
    catch (NumberFormatException exception)
    {
      throw new IOException("Improper HTTP response code: [" + line + ']');
    }
    // The message starts after the space that follows the code. "HTTP/1.1 200 OK" gives "OK", and
    // "HTTP/1.1 200" gives "".
    final String message = index + RESPONSE_CODE_LENGTH < line.length() ? line.substring(index + RESPONSE_CODE_LENGTH + 1) : "";

    // let the handler decide whether to go on after the status

    m_status = new HttpResponseStatus(code, message);
    if (handler.onStatusReceived(m_status) == HttpResponseHandler.State.ABORT)
    {
      return HttpResponseHandler.State.ABORT;
    }

    /*
     * Read the rest of the headers. The header name is everything up to the
     * colon and the value is everything after the colon, without leading
     * spaces or tabs.
     */
    String name, value;
    // Headers end at an empty line or at end of stream, because readResponseLine returns an empty
    // line there. A folded continuation line has no colon and throws.
    while ((line = readResponseLine(inputStream)) != null
        && line.length() != 0)
    {
      index = line.indexOf(":");
      if (!(index != -1 && (index + 1 + MINIMUM_HEADER_VALUE_LENGTH <= line
          .length())))
      {
        throw new IOException("Improper HTTP response header: [" + line
            + ']');
      }
      name = line.substring(0, index);
      value = line.substring(index + 1);
      // Only leading spaces and tabs are stripped. Trailing ones stay, and the name is not
      // trimmed. For example, "A:  \tv" gives "v".
      while (!value.isEmpty() && (value.charAt(0) == ' ' || value.charAt(0) == '\t'))
      {
        value = value.substring(1);
      }
      HttpResponse.setResponseHeader(m_headers, name, value);
    }
    // The handler gets the live map. Changes it makes are carried into the response.
    if (handler.onHeadersReceived(m_headers) == HttpResponseHandler.State.ABORT)
    {
      return HttpResponseHandler.State.ABORT;
    }

    return HttpResponseHandler.State.CONTINUE;
  }


  /**
   * Reads one byte at a time and stops right after the LF, so the body starts at the next unread
   * byte. Each byte becomes one char, so a multibyte UTF-8 sequence becomes several chars. Never
   * returns null.
   */
  private StringBuilder readResponseLine(final InputStream inputStream) throws IOException
  {
    StringBuilder line = new StringBuilder();
    int next;
    // read until the next character is a \n
    while ((next = inputStream.read()) != -1)
    {
      if (next == '\n') // end of line; drop a trailing \r
      {
        // A bare LF also ends a line. Only one trailing CR is dropped.
        if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
        {
          line.delete(line.length() - 1, line.length());
        }
        break;
      }
      else
      {
        line.append((char) next);
      }
    }
    return line;
  }

  /*
   * Test to see if the string represented by the string builder starts with
   * the pattern stringInUpperCase after converting the character(s) to upper
   * case.
   */
  private boolean startsWithIgnoreCase(StringBuilder line,
      String stringInUpperCase)
  {
    // A line shorter than the pattern cannot match.
    if (line.length() < stringInUpperCase.length())
    {
      return false;
    }
    char c1, c2;
    for (int i = 0; i < stringInUpperCase.length(); i++)
    {
      c1 = stringInUpperCase.charAt(i);
      c2 = line.charAt(i);
      // Only the line's chars are upper-cased, so the pattern must already be upper case.
      if (!(c1 == Character.toUpperCase(c2)))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * A static method that tries to parse a content length value
   * @param value the value to parse
   * @return -1 if the value was null or not an integer, otherwise the parsed value
   */
  public static int parseContentLength(String value)
  {
    int contentLength = -1;

    if (value != null)
    {
      try
      {
        // Surrounding whitespace is allowed. A value above Integer.MAX_VALUE fails to parse and
        // gives -1. A negative number is returned as is.
        contentLength = Integer.parseInt(value.trim());
      }
      catch (NumberFormatException exception)
      {
        if (Log.isError())
        {
          Log.error(HttpRequestBuilder.class,
              5,
              "Improper HTTP response content length: " + value,
              exception);
        }
        contentLength = -1;
      }
    }
    return contentLength;
  }
}
