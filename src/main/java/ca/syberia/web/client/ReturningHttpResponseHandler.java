package ca.syberia.web.client;

import ca.syberia.util.exceptions.ExceptionsHelper;

import java.util.Map;

/**
 * This response handler keeps the response, or the failure, so that it can be
 * returned to the caller. A failure is rethrown when the response is asked for.
 */
public class ReturningHttpResponseHandler<B> implements HttpResponseHandler<B>
{
  private HttpResponse<B> m_response;
  /**
   * When set, it takes precedence over any stored response.
   */
  private Throwable m_error;

  @Override
  public State onStatusReceived(HttpResponseStatus status)
  {
    return HttpResponseHandler.State.CONTINUE;
  }

  @Override
  public State onHeadersReceived(Map<String, String> headers)
  {
    return HttpResponseHandler.State.CONTINUE;
  }

  @Override
  public void onCompleted(HttpResponse<B> response)
  {
    m_response = response;
  }

  @Override
  public void onFailure(Throwable error)
  {
    m_error = error;
  }

  /**
   * The response from the server if there is one
   * @return the HTTP response, if there was no failure.
   */
  public HttpResponse<B> getResponse()
  {
    // A stored failure wins even if onCompleted also stored a response.
    if (m_error != null)
    {
      ExceptionsHelper.expectNoCheckedExceptionsFromThrowable(m_error);
      // Reached only if the helper returns without throwing.
      return null;
    }
    return m_response;
  }

}
