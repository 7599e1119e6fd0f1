package ca.syberia.web.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Construct an HTTP response body from the incoming HTTP stream. This builder doesn't load the stream
 * data into memory. The body is the stream itself, and the length is returned as
 * -1.
 */
public class InputStreamHttpResponseBuilder extends HttpResponseBuilder<InputStream>
{
  /**
   * Initialize this with a default log verbosity 
   */
  public InputStreamHttpResponseBuilder()
  {
    this(AbstractHttpClient.DEFAULT_LOG_VERBOSITY);
  }
  
  /**
   * Set the log verbosity level
   * @param logVerbosity the log verbosity level
   */
  public InputStreamHttpResponseBuilder(int logVerbosity)
  {
    super(logVerbosity);
  }

  @Override
  protected InputStreamHttpResponseBody readBody(HttpResponseStatus status,
      Map<String, String> responseHeaders, InputStream inputStream, String urlForErrorMessage)
      throws IOException
  {
    // The body is the response stream itself, placed just after the blank line. Nothing bounds it
    // here, so the reader must use the headers to know where the body ends.
    return new InputStreamHttpResponseBody(inputStream);
  }

  /**
   * The HTTP response body
   */
  static class InputStreamHttpResponseBody implements HttpResponse.HttpResponseBody<InputStream>
  {
    private final InputStream m_inputStream;

    InputStreamHttpResponseBody(final InputStream inputStream)
    {
      m_inputStream = inputStream;
    }
    
    /**
     * This returns -1 because the response body is the stream itself and
     * its length isn't known.
     */
    @Override
    public int getLength()
    {
      // HttpResponse.getContentLength falls back to this value, so it returns -1 when there is no
      // Content-Length.
      return -1;
    }

    @Override
    public InputStream getBody()
    {
      return m_inputStream;
    }
    
  }
}
