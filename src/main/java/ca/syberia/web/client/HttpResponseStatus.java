package ca.syberia.web.client;

/**
 * This class represents the HTTP response status 
 */
public class HttpResponseStatus
{
  private final int m_responseCode;
  private final String m_responseMessage;
  
  /**
   * The state is set once this is initialized
   * @param responseCode the status code
   * @param responseMessage the response message
   */
  public HttpResponseStatus(final int responseCode, final String responseMessage)
  {
    m_responseCode = responseCode;
    m_responseMessage = responseMessage;
  }

  /**
   * @return the response code
   */
  public int getResponseCode()
  {
    return m_responseCode;
  }

  /**
   * Return the response status message
   * @return the status message
   */
  public String getResponseMessage()
  {
    return m_responseMessage;
  }
  
  /**
   * Return the response code followed by a space then the status string
   */
  @Override
  public String toString()
  {
    // For example, 404 and "Not Found" give "404 Not Found". An empty message leaves a trailing
    // space.
    return m_responseCode + " " + m_responseMessage;
  }
}
