package ca.syberia.web.client;

import java.util.Map;

/**
 * This interface defines the methods that the HTTP layer uses to 
 * dispatch the status, response headers, and the response to the client.
 * Clients can return early by returning ABORT from the status or headers
 * callbacks, or return CONTINUE immediately if they have no use for them.
 */
public interface HttpResponseHandler<B>
{
  /**
   * A return state from the handler. These let the handler tell the HTTP client
   * to stop reading the response.
   */
  public enum State
  {
    /**
     * Terminate reading the response
     */
    ABORT,
    /**
     * Continue reading the response
     */
    CONTINUE
  }

  /**
   * Return ABORT to stop before any header is read.
   */
  State onStatusReceived(final HttpResponseStatus status);
  /**
   * Keys are lower case. Return ABORT to stop before the body is read.
   */
  State onHeadersReceived(final Map<String, String> headers);
  /**
   * Called once, after the body has been built.
   */
  void onCompleted(HttpResponse<B> response);

  /**
   * Report a failure
   * @param e the exception 
   */
  void onFailure(Throwable e);
}
