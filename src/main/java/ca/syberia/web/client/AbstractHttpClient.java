package ca.syberia.web.client;

import ca.syberia.util.Log;
import ca.syberia.util.StringHelper;
import ca.syberia.util.Time;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.UserAgent;
import ca.syberia.web.socket.SocketFactory;
import ca.syberia.web.socket.SocketWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;

/**
 * This is an abstract implementation of an HTTP client. It doesn't define any methods for
 * sending/receiving things and leaves the threading concerns to subclasses.
 * 
 * Subclasses must say whether they want persistent or non persistent connections . This class has
 * HttpResponseBuilder<B> <code>responseBuilder</code> parameter to indicate the type that the HTTP
 * reading functionality is to be parameterized by.
 * 
 *@param <B> The body type for this HttpClient
 */
public abstract class AbstractHttpClient<B> {

	public static final String HTTP_HEADER_HOST = "Host";
	public static final String HTTP_HEADER_CONNECTION = "Connection";
	public static final String HTTP_HEADER_USER_AGENT = "User-Agent";
	public static final String HTTP_HEADER_ACCEPT = "Accept";
	public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HTTP_HEADER_LAST_MODIFIED = "Last-Modified";

	public static final String HTTP_FORM = "application/x-www-form-urlencoded";

	// The minimum milliseconds that we allow for reading the socket for a normal time
	// out value.
	public static final int MIN_SOCKET_TIMEOUT_FOR_READ_MILLIS =
			(int) Time.secondsToMillis(15L);

	// The default socket read time out.
	public static final int DEFAULT_SOCKET_TIMEOUT =
			(int) Time.secondsToMillis(30L);

	public static final int DEFAULT_LOG_VERBOSITY = Log.DEBUG;

	/**
	 * Indicates a wish to accept all MIME types when the server responds. The client has to declare
	 * it can handle whatever MIME types it wants to handle.
	 */
	private static final String HTTP_ACCEPT_ALL = "*/*";

	/**
	 * Used to indicate that the connection must be closed as soon as the response is received.
	 */
	private static final String HTTP_CONNECTION_CLOSE = "Close";

	/**
	 * The cookie holder. In this case, a singleton
	 */
	private static CookieHolder s_cookies =
			new CookieHolder();

	private final SocketFactory m_socketFactory;

	private int m_socketTimeout = DEFAULT_SOCKET_TIMEOUT;

	private final URL m_url;

	private final ServerKey m_serverKey;

	private final int m_logVerbosity;

	private final AtomicReference<SocketWrapper> m_socket =
			new AtomicReference<SocketWrapper>();

	private final boolean m_persistent;

	/**
	 * The builder for this client's HttpResponse type.
	 */
	private final HttpResponseBuilder<B> m_responseBuilder;

	/**
	 * @param responseBuilder The builder for the type based on the server response
	 * @param url The URL that is to be used to create this object.
	 * @param persistent true iff the connection should be persistent versus a new connection for
	 *            each request.
	 * @param socketFactory The factory that is used to create the socket used by this object. If
	 *            null, it will be created automatically
	 * @param debugLogVerbosity The verbosity with which debug information is logged
	 */
	public AbstractHttpClient(
			final HttpResponseBuilder<B> responseBuilder,
			final URL url,
			final boolean persistent,
			final SocketFactory socketFactory,
			final int debugLogVerbosity) {

		m_url = url;
		m_persistent = persistent;
		m_serverKey = new ServerKey(url.getHost(), url.getPort());
		m_socketFactory =
				socketFactory == null ? getDefaultSocketFactory(m_serverKey.getHost(),
						m_serverKey.getPort()) : socketFactory;
		m_logVerbosity = debugLogVerbosity;
		m_responseBuilder = responseBuilder;
	}

	/**
	 * Gets a default socket factory for this specific port and server
	 * 
	 * @param host The host to access
	 * @param port The port for HTTP access. -1 for 80 (default).
	 * @return The default socket factory
	 */
	protected static SocketFactory getDefaultSocketFactory(String host, int port) {
		if (port == -1) {
			port = 80;
		}
		return new SocketFactory(host, port);
	}

	/**
	 * Sets up the socket for subsequent communication. All subsequent properties of the socket must
	 * be setup here.
	 * 
	 * @return The SocketWrapper that is ready to use.
	 * @throws IOException if a problem occurs
	 */
	protected SocketWrapper setUpSocket() throws IOException {
		final SocketWrapper socket =
				m_socketFactory.getSocket(m_socketTimeout);
		socket.setSoTimeout(m_socketTimeout);

		if (isPersistent()) {
			socket.setKeepAlive(isPersistent());
		}

		return socket;
	}

	/**
	 * @return The server key corresponding to the server this client is connected to.
	 */
	protected ServerKey getServerKey() {
		return m_serverKey;
	}

	private SocketWrapper connectIfNotSet()
			throws IOException {
		final SocketWrapper newSocket = setUpSocket();
		m_socket.compareAndSet(null, newSocket);
		return m_socket.get();
	}

	/**
	 * Shuts down the client, usually closes the socket. Subclasses should overload this method to
	 * kill off any stuff used when communicating
	 * 
	 * @throws IOException if there's a problem closing the socket.
	 */

	public void end() throws IOException {
		final SocketWrapper oldSocket = m_socket.getAndSet(null);

		if (oldSocket != null) {
			oldSocket.close();
		}
	}

	/**
	 * Any thing that uses this must be synchronized
	 * 
	 * @param request The http request that is to be issued
	 * @throws IOException if a problem occurs
	 */
	protected InputStream sendRequest(final HttpRequest request)
			throws IOException {

		SocketWrapper socket =
				m_socket.get();

		if (socket == null) {
			socket = connectIfNotSet();
		}

		if (Log.isOn(getLogVerbosity())) {
			Log.report(
					this,
					1,
					getLogVerbosity(),
					(("Sending " + request.getMethod() + " request: " + getUrl()) + " port: " + socket.getLocalPort()));
		}

		// Setup all the headers needed
		request.setRequestHeaderIfNotAlreadySet(HTTP_HEADER_HOST, getServerKey().toString());

		if (UserAgent.isUserAgentSet()) {
			request.setRequestHeaderIfNotAlreadySet(HTTP_HEADER_USER_AGENT, UserAgent
					.getUserAgent());
		}

		request.setRequestHeaderIfNotAlreadySet(HTTP_HEADER_ACCEPT, HTTP_ACCEPT_ALL);

		// If this is a POST request, set the content type
		if (request.getMethod() == HttpMethod.POST) {
			final String postContentType =
					request.getBody() == null ? null : request.getBody().getPostContentType();
			if (postContentType != null) {
				request.setRequestHeaderIfNotAlreadySet(HTTP_HEADER_CONTENT_TYPE, postContentType);
			}
		}

		// If the content length is known, then setup the content length header
		final int contentLength = request.getBody() == null ? 0 : request.getBody().getContentLength();
		if (contentLength != -1) {
			request.setRequestHeaderIfNotAlreadySet(HTTP_HEADER_CONTENT_LENGTH, Integer
					.toString(contentLength));
		}

		if (!m_persistent && !request.isHttpOneDotZero()) {
			request.setRequestHeaderIfNotAlreadySet(HTTP_HEADER_CONNECTION, HTTP_CONNECTION_CLOSE);
		}

		// Send any cookies that were received to the server
		getCookies().addRequestCookies(getServerKey(), request);

		// Send the request
		final OutputStream outputStream = socket.getOutputStream();
		request.write(outputStream);
		outputStream.flush();
		return socket.getInputStream();

	}

	/**
	 * Gets the cookie holder. Meant to be overridden by subclasses.
	 * 
	 * @return The cookie holder
	 */
	protected CookieHolder getCookies() {
		return s_cookies;
	}

	/**
	 * @param monitor The progress monitor for reading the response.
	 * @param in The input stream to read the responses from.
	 * @param handler The handler that will handle the responses.
	 * @throws IOException on error
	 * @return A status. This basically says what happened.
	 */
	public HttpResponseHandler.State processResponse(
			ProgressMonitor monitor,
			final InputStream in,
			final HttpResponseHandler<B> handler)
			throws IOException {
		return m_responseBuilder.build(monitor, getServerKey(), getCookies(), in, getUrl().toString(),
				handler);
	}

	public Cookie getResponseCookie(final HttpResponse<?> response) {
		return getResponseCookie(response.getResponseHeaders());
	}

	public Cookie getResponseCookie(final Map<String, String> responseHeaders) {
		return getCookies().getResponseCookie(responseHeaders);
	}

	/**
	 * Sets the read timeout in milliseconds for the socket.
	 * 
	 * @param timeoutInMillis The number of milliseconds. The minimum permitted is
	 *            MIN_SOCKET_TIMEOUT_FOR_READ_MILLIS
	 */
	public void setSocketTimeout(final int timeoutInMillis) {
		m_socketTimeout =
				Math.max(timeoutInMillis, MIN_SOCKET_TIMEOUT_FOR_READ_MILLIS);
	}

	/**
	 * Returns the timeout used for reading HTTP responses.
	 * 
	 * @return The timeout in milliseconds
	 */
	public final int getSocketTimeout() {
		return m_socketTimeout;
	}

	/**
	 * @return The URL that is used by this object to retrieve data.
	 */
	public final URL getUrl() {
		return m_url;
	}

	/**
	 * @return The host for this client.
	 */
	public String getHost() {
		return m_serverKey.getHost();
	}

	/**
	 * Returns the verbosity with which debug information is to be shown.
	 * 
	 * @return The level
	 */
	protected int getLogVerbosity() {
		return m_logVerbosity;
	}

	/**
	 * Class to describe the server to which this client is connected.
	 */
	protected static final class ServerKey {
		private final String m_host;
		private final int m_port;
		private final String m_string;

		public ServerKey(final String host, final int port) {
			m_host = host;
			m_port = port == -1 ? 80 : port;
			m_string =
					port == -1 ? host : ((host + ":") + port);

		}

		public ServerKey(final String hostAndPort) {
			final String[] split =
					StringHelper.split(hostAndPort, ":".charAt(0));
			if (split.length == 1) {
				m_host = split[0];
				m_port = 80;
			} else if (split.length == 2) {
				m_host = split[0];
				m_port =
						Integer.parseInt(split[1]);
			} else {
				throw new IllegalArgumentException("Bad host:port " + hostAndPort);
			}

			m_string =
					(m_host + ":") + m_port;
		}

		public String getHost() {
			return m_host;
		}

		public int getPort() {
			return m_port;
		}

		@Override
		public int hashCode() {
			// Consistent with equals, which compares host and port
			return m_host.hashCode() * 31 + m_port;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ServerKey) {
				ServerKey that =
						(ServerKey) obj;
				return (m_port == that.m_port) && m_host.equals(that.m_host);
			} else {
				return false;
			}

		}

		@Override
		public String toString() {
			return m_string;
		}

	}

	protected boolean isSocketClosedOrNotConnected() {
		final SocketWrapper socket =
				m_socket.get();
		return socket == null || socket.isClosed() || !socket.isConnected();
	}

	protected boolean isPersistent() {
		return m_persistent;
	}
}
