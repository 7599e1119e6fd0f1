package ca.syberia.web.client;

import ca.syberia.util.ByteArray;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpDateFormatter;
import ca.syberia.web.socket.SocketFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

import javax.servlet.http.Cookie;

/**
 * An HTTP client that operates in a synchronous manner.
 * 
 * The client sends a request to the server and waits for a response.  It must
 * read the response before another request can be sent.  It can still be used
 * in multiple threads.  Each thread must read it's response before sending its
 * next request.  There is no problem with multiple SynchronousHttpClient 
 * instances in the same thread.
 *
 * @param <B> Type of body contained in the returned HTTP responses.
 */
public class SynchronousHttpClient<B> extends AbstractHttpClient<B> implements
		GenericHttpClient {

	/**
	 * The HTTP default port number.
	 */
	public static final int DEFAULT_HTTP_PORT = 80;
	
	/**
	 * Whether or not to support persistent server connections by default.
	 */
    protected static final boolean DEFAULT_PERSISTENT = false;

    
    /**
     * One permit, so by default only one request at a time reaches a given host and port across
     * all instances.
     */
    private static final int DEFAULT_NUMBER_CONCURRENT_CONNECTIONS = 1;
    
    /**
     * Static, so every instance and subclass shares one semaphore per host and port. Nothing in
     * this class removes entries.
     */
    private static ConcurrentMap<ServerKey, Semaphore> s_synchronizedObjects = new ConcurrentHashMap<ServerKey, Semaphore>();
	private final HttpRequest m_request;
	private HttpResponse<B> m_response = new HttpResponse<B>();

	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, String url)
			throws MalformedURLException {
		this(builder, url, DEFAULT_LOG_VERBOSITY);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param logVerbosity the level of verbosity for the logging done by this instance.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, String url, int logVerbosity)
			throws MalformedURLException {
		this(builder, url, DEFAULT_PERSISTENT, logVerbosity);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, URL url) {
		this(builder, url, DEFAULT_PERSISTENT, DEFAULT_LOG_VERBOSITY);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param logVerbosity the level of verbosity for the logging done by this instance.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, URL url, int logVerbosity) {
		this(builder, url, DEFAULT_PERSISTENT, logVerbosity);
	}

	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param persistent Whether to support persistent connections.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, String url, boolean persistent)
			throws MalformedURLException {
		this(builder, url, persistent, DEFAULT_LOG_VERBOSITY);
	}

	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param persistent Whether to support persistent connections.
	 * @param logVerbosity the verbosity level for this instance's logging.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, String url, boolean persistent, int logVerbosity)
			throws MalformedURLException {
		this(builder, url, persistent, null, logVerbosity);
	}

	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param persistent Whether to support persistent connections.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, URL url, boolean persistent) {
		this(builder, url, persistent, DEFAULT_LOG_VERBOSITY);
	}

	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param persistent Whether to support persistent connections.
	 * @param logVerbosity The verbosity level of this instance's logging.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, URL url, boolean persistent, int logVerbosity) {
		this(builder, url, persistent, null, logVerbosity);
	}

	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param socketFactory Factory to obtain a socket to the server.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, String url, SocketFactory socketFactory)
			throws MalformedURLException {
		this(builder, new URL(url), DEFAULT_PERSISTENT, socketFactory, DEFAULT_LOG_VERBOSITY);
	}

	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param socketFactory Factory to obtain a socket to the server.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, URL url, SocketFactory socketFactory) {
		this(builder, url, DEFAULT_PERSISTENT, socketFactory);
	}

	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param persistent Whether to support persistent connections.
	 * @param socketFactory Factory to obtain a socket to the server.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, String url,
			boolean persistent, SocketFactory socketFactory, int logVerbosity) throws MalformedURLException {
		this(builder, new URL(url), persistent, socketFactory, logVerbosity);
	}

	/**
	 * Constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param persistent Whether to support persistent connections.
	 * @param socketFactory Factory to obtain a socket to the server.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, URL url, boolean persistent, SocketFactory socketFactory) {
		this(builder, url, persistent, socketFactory, DEFAULT_LOG_VERBOSITY);
	}

	/**
	 * Full constructor.
	 * 
	 * @param builder The object which is to create the object encapsulating the
	 *            response.
	 * @param url the url of the server to use
	 * @param persistent Whether to support persistent connections.
	 * @param socketFactory Factory to obtain a socket to the server.
	 * @param logVerbosity The verbosity level for this instance's logging.
	 */
	public SynchronousHttpClient(HttpResponseBuilder<B> builder, URL url, boolean persistent,
			SocketFactory socketFactory, int logVerbosity) {
		super(builder, url, persistent, socketFactory, logVerbosity);
		m_request = new HttpRequest(url);
		// Starts from a cleared state. The request object is reused for every send this instance
		// makes.
		clearRequest();
		clearResponse();
	}

	/*
	 * Gets the lock object that synchronizes the server.
	 */
	private static Semaphore getSynchronizedObject(SynchronousHttpClient<?> client) {
		// Keyed by this client's server, so all clients to the same host and port share one
		// semaphore.
		return getSynchronizedObject(client.getServerKey());
	}

	/**
	 * Get the lock object that synchronizes the server.  Use this method to 
	 * ensure exclusive access to a server, such as in 
	 * <code><blockquote><pre>
	 * Semaphore lockObject = SynchronousHttpClient.getSynchronizedObject(myServer);
	 * lockObject.acquire();
	 * // Connections to the server are exclusive here.
	 * lockObject.release();
	 * </pre></blockquote></code>
	 * <p>
	 * The lock object is stored by server name and port number and is the same for
	 * all instances of this class (for all subclasses as well).
	 * 
	 * @param hostAndPort The name of the server and port separated by a ':'.
	 */
	@SuppressWarnings("unused")
	public static Semaphore getSynchronizedObject(String hostAndPort) {
		// A server set up through setNumberConcurrentConnectionsToHost returns its configured
		// semaphore here. Any other server gets a new one-permit semaphore on first use.
		return getSynchronizedObject(new ServerKey(hostAndPort));
	}

	/**
	 * Get first, then putIfAbsent. When two threads miss at once, both build a semaphore, but only
	 * the stored one is returned to both callers. This path therefore never leaves a server with
	 * two live semaphores.
	 */
	static Semaphore getSynchronizedObject(ServerKey hostAndPort) {
		Semaphore result = s_synchronizedObjects.get(hostAndPort);
		if (result == null) {
			Semaphore semaphore = createDefaultSemaphore(DEFAULT_NUMBER_CONCURRENT_CONNECTIONS);
			result = s_synchronizedObjects.putIfAbsent(hostAndPort, semaphore);
			if (result == null) {
				result = semaphore;
			}
		}
		return result;
	}

	private static Semaphore createDefaultSemaphore(int concurrentConnections) {
		// Fair, so threads waiting on a busy server get permits in arrival order.
		return new Semaphore(concurrentConnections, true);
	}
	
	/**
	 * Allows the status quo on concurrent access to servers to be changed. This creates per-server defaults, using the
	 * <i>current</i>  default to non-specified servers. Can be usef to give multiple clients to a server so that a 
	 * single client blocking on IO does not block the other clients. Since a single semaphore is always used for a 
	 * server <i>name</i> to restrict access to the server, calls to this sets the <i>new</i> default behaviour.
	 * @param host The name of the server to configure.
	 * @param port The port at which to connect to the server
	 * @param newNumber The number of concurrent connections to this server to allow.
	 */
	public static void setNumberConcurrentConnectionsToHost(String host, int port, int newNumber) {
		// Replaces the semaphore rather than adjusting it. Threads holding or waiting on the old
		// one keep using it and release into it, so for a while more than newNumber requests can
		// be in flight. A newNumber of 0 or less makes later requests to this server wait, because
		// no permit is ever released to that semaphore.
		s_synchronizedObjects.put(new ServerKey(host, port), createDefaultSemaphore(newNumber));
	}
	

	/**
	 * Adds a header to this request.
	 * 
	 * @param name The name of the header to set.
	 * @param value The value to set.
	 */
	public void setRequestHeader(String name, String value) {
		m_request.setRequestHeader(name, value);
	}

	/**
	 * Allows a client <b>prior to sending a request</b> to signal the server
	 * that it only understands version 1.0 of the HTTP protocol. 
	 */
	public void setUseHTTPOneDotZero() {
		m_request.setUseHttpOneDotZero();
	}

	/**
	 * Sends a POST request to the url from which this client was constructed
	 * using the previously specified {@link HttpResponseBuilder}.  
	 * <b>Does not provide thread safety.</b>
	 * 
	 * @throws IOException If an error occurs.
	 */
	private void postNotSynchronized() throws IOException {
		// The method is set on every send rather than once per client.
		setMethod(HttpMethod.POST);
		sendAndReceive(null);
	}

	/**
	 * Sends a POST request to the url from which this client was constructed
	 * using the previously specified {@link HttpResponseBuilder}.
	 * <b>Does not provide thread safety.</b>
	 * 
	 * @param body The body of the request.
	 * @throws IOException If an error occurs.
	 */
	public void postNotSynchronized(String body) throws IOException {
		// No permit is taken on this path, so the per-server limit does not apply and concurrency
		// is the caller's concern.
		preparePostBody(body);
		postNotSynchronized();
	}

	/**
	 * Sends a POST request to the url from which this client was constructed.
	 * <b>Does not provide thread safety.</b>
	 * 
	 * @param body The body of the request.
	 * @param offset The index into the body to begin sending at.
	 * @param length The length from the offset to send.  May be less than the length of the array.
	 * @throws IOException If an error occurs.
	 */
	public void postNotSynchronized(byte[] body, int offset, int length) throws IOException {
		preparePostBody(body, offset, length);
		postNotSynchronized();
	}

	/**
	 * Sends a POST request to the url from which this client was constructed.
	 * <b>Does not provide thread safety.</b>
	 * 
	 * @param body The body of the request. May be zero size.
	 * @throws IOException If an error occurs.
	 */
	@SuppressWarnings("unused")
	public void postNotSynchronized(ByteArrayOutputStream body) throws IOException {
		preparePostBody(body);
		postNotSynchronized();
	}

	/**
	 * Sends a POST request to the url from which this client was constructed
	 * using the previously specified {@link HttpResponseBuilder}.
	 *
	 * @throws IOException If an error occurs.
	 * @see ca.syberia.web.GenericHttpClient#post()
	 */
	public void post() throws IOException {
		// acquired guards the release. If acquire is interrupted, no permit was taken, and
		// releasing anyway would add a permit and let more requests through than configured.
		Semaphore semaphore = getSynchronizedObject(this);
        boolean acquired = false;
		try {
			semaphore.acquire();
            acquired = true;
			postNotSynchronized();
		} catch (InterruptedException e) {
            // Restores the interrupt flag that acquire cleared. The wait is reported as an
            // IOException, so callers have one exception type to handle.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting to connect to " + getServerKey());
        } finally {
            if (acquired)
                semaphore.release();
		}
	}

	/**
	 * Sends a POST request to the url from which this client was constructed
	 * using the previously specified {@link HttpResponseBuilder}.
	 *
	 * @param body The body of the request. May be zero size.
	 * @throws IOException If an error occurs.
	 * @see ca.syberia.web.GenericHttpClient#post(java.lang.String)
	 */
	public void post(String body) throws IOException {
		// The body is placed on the request before the permit is taken.
		preparePostBody(body);
		post();
	}

	/**
	 * Sends a POST request to the url from which this client was constructed
	 * using the previously specified {@link HttpResponseBuilder}.
	 *
	 * @param body The body of the request.
	 * @param offset The index into the body to begin sending at.
	 * @param length The length from the offset to send.  May be less than the length of the array.
	 * @throws IOException If an error occurs.
	 * @see ca.syberia.web.GenericHttpClient#post(byte[], int, int)
	 */
	public void post(byte[] body, int offset, int length) throws IOException {
		preparePostBody(body, offset, length);
		post();
	}

	/**
	 * Sends a POST request to the url from which this client was constructed
	 * using the previously specified {@link HttpResponseBuilder}.
	 *
	 * @param body The body of the request. May be zero size.
	 * @throws IOException If an error occurs.
	 * @see ca.syberia.web.GenericHttpClient#post(java.lang.String)
	 */
	@SuppressWarnings("unused")
	public void post(ByteArrayOutputStream body) throws IOException {
		preparePostBody(body);
		post();
	}

	private void preparePostBody(String body) {
		// A null body sets neither a body nor a Content-Length header.
		if (body != null) {
			m_request.setBody(new HttpRequest.StringHttpRequestBody(body));
			setContentLengthHeader();
		}
	}

	private void preparePostBody(byte[] body, int offset, int length) {
		if (body != null) {
			m_request.setBodyArray(new ByteArray(body, offset, length));
			setContentLengthHeader();
		}
	}

	private void preparePostBody(ByteArrayOutputStream body) {
		if (body != null) {
			m_request.setBodyStream(body);
			setContentLengthHeader();
		}
	}

	/**
	 * Only a non-negative length becomes a header. A 12-byte body sends Content-Length 12, and a
	 * negative length sends none.
	 */
	private void setContentLengthHeader() {
		int contentLength = m_request.getBody().getContentLength();
		if (contentLength >= 0) {
			setRequestHeader(HTTP_HEADER_CONTENT_LENGTH, Integer.toString(contentLength));
		}
	}

	private void getNotSynchronized(ProgressMonitor monitor) throws IOException {
		setMethod(HttpMethod.GET);
		sendAndReceive(monitor);
	}

	/**
	 * Sends a get request to the url from which this client was constructed using
	 * the previously specified {@link HttpResponseBuilder}.
	 *
	 * @throws IOException If an error occurs.
	 * @see ca.syberia.web.GenericHttpClient#get()
	 */
	public void get() throws IOException {
		get(null);
	}

	/**
	 * Sends a get request to the url from which this client was constructed using
	 * the previously specified {@link HttpResponseBuilder}.
	 *
	 * @param monitor The progress monitor to be invoked.
	 * @throws IOException If an error occurs.
	 * @see ca.syberia.web.GenericHttpClient#get(ca.syberia.util.progress.ProgressMonitor)
	 */
	public void get(ProgressMonitor monitor) throws IOException {
		// Same lock pattern as post(). The permit is held for the whole send and for reading the
		// response, so with one permit a slow body delays every other request to that server.
		Semaphore semaphore = getSynchronizedObject(this);
        boolean acquired = false;
		try {
			semaphore.acquire();
            acquired = true;
			getNotSynchronized(monitor);
		} catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting to connect to " + getServerKey());
        } finally {
            if (acquired)
                semaphore.release();
		}
	}
	
	/**
	 * Returns the body of the response to the last request or null.  The body
	 * must be read immediately after the response because the response is lost
	 * when the next request is created.
	 * 
	 * @return The response.  May be null.
	 */
	public final HttpResponse.HttpResponseBody<B> getResponseBody() {
		return m_response.getResponseBody();
	}

	/**
	 * Returns the message returned in the server's response.
	 */
	public final String getResponseMessage() {
		return m_response.getResponseMessage();
	}

	/**
	 * Returns the HTTP response code of the last HTTP request.
	 */
	public final int getResponseCode() {
		return m_response.getResponseCode();
	}

	/**
	 * Returns the named header of the response to the last HTTP request.
	 */
	public final String getResponseHeader(String key) {
		return m_response.getResponseHeader(key);
	}

	/**
	 * Returns the Content-Length header or -1 if it is not present.
	 */
	public int getContentLength() {
		return m_response.getContentLength();
	}

	/**
	 * Returns the Content-Type header or null if it is not present.
	 */
	public String getContentType() {
		return getResponseHeader(HTTP_HEADER_CONTENT_TYPE);
	}

	/**
	 * Returns the last modified date from the response headers or <code>null</code>
	 * if no last modified header is present.
	 */
	public final Date getLastModified() {
		String header = getResponseHeader(HTTP_HEADER_LAST_MODIFIED);
		if (header == null) {
			return null;
		}
		// An unparsable date is logged and treated like a missing header.
		try {
			return HttpDateFormatter.get().parse(header);
		} catch (ParseException e) {
			Log.verbose(this, 1, "Unparsable HTTP date: " + header, e);
			return null;
		}
	}

	/*
	 * Sends a request to the url from which this client was constructed using
	 * the specified method over the specified socket and reads the response.
	 */
	private void sendAndReceive(ProgressMonitor aMonitor) throws IOException {
		// The order is fixed: send, clear the request, clear the old response, read the new one.
		// Clearing the request right after sending keeps its settings out of the next request.
		// Clearing the response before reading means a failed read leaves an empty response rather
		// than the previous one.
		ProgressMonitor monitor = getNonNullProgressMonitor(aMonitor);
		InputStream inputStream = sendRequest(m_request);
		clearRequest();
		clearResponse();
		ReturningHttpResponseHandler<B> handler = new ReturningHttpResponseHandler<B>();
		// The stream is buffered before parsing. The handler collects the response, which then
		// replaces m_response.
		processResponse(monitor, new BufferedInputStream(inputStream), handler);
		m_response = handler.getResponse();
		// This must come after m_response is assigned, since getResponseHeader reads the new
		// response. A closed persistent connection is only logged; nothing reopens it here.
		if (isPersistent()) {
			String connectionHeader = getResponseHeader(HTTP_HEADER_CONNECTION);
			if ("close".equalsIgnoreCase(connectionHeader) || isSocketClosedOrNotConnected()) {
				Log.warning(this, 99, "" + getUrl() + " Persistent client was closed " +
						"by server: " + connectionHeader);
			}
		}
	}

	private ProgressMonitor getNonNullProgressMonitor(ProgressMonitor aMonitor) {
		ProgressMonitor monitor = aMonitor;
		if (monitor == null) {
			// Without a caller's monitor, a default one labelled with the URL at this client's
			// verbosity is used, so processResponse always gets one.
			monitor = new ProgressMonitor(getUrl().toString(), getLogVerbosity());
		}
		return monitor;
	}

	private void clearResponse() {
		m_response.clear();
	}

	private void clearRequest() {
		m_request.clear();
	}

	/**
	 * Sets a request header with the given String name and String value if no
	 * previous value has been defined for this name. If a previous value for the
	 * given name has already been assigned, then nothing is changed.
	 *
	 * @param name A String specifying the header name
	 * @param value A String specifying the header value
	 */
	public void setRequestHeaderIfNotAlreadySet(String name, String value) {
		m_request.setRequestHeaderIfNotAlreadySet(name, value);
	}
	
	/**
	 * Sets the HTTP method for the next request.
	 * @param method The HTTP method to set.
	 */
	private void setMethod(HttpMethod method) {
		m_request.setMethod(method);
	}
	
	/**
	 * Looks through the response for a "Set-Cookie" header and returns a {@link Cookie}.
	 * @return The {@link Cookie} found in the response.
	 */
	public Cookie getResponseCookie() {
		return getResponseCookie(m_response);
	}

	/**
	 * Indicates if an HTTP result code is good.
	 * @param code The result code.
	 *
	 */
	public static boolean isResultOK(int code) {
		// Only 2xx counts: 200 and 204 are OK, 304 and 401 are not.
		return (code >= 200) && (code < 300);
	}

	/**
	 * Indicates if the last result is good.
	 * @see #isResultOK(int)
	 */
	public boolean isResultOK() {
		return isResultOK(getResponseCode());
	}

	/**
	 * This convenience method reads a binary representation of an object from the response body. 
	 * If unzipping of the content is required 
	 * use {@link #getResponseBodyAsStream()} instead. Note that this may fail if the object
	 * fails de-serialization on the underlying JVM.
	 * @return The object read from the content body.
	 * @throws IOException If the object cannot be read.
	 */
	public ObjectInputStream getResponseBodyAsObjectStream() throws IOException {
		// In this class getResponseBodyAsStream throws UnsupportedOperationException, so this
		// works only in a subclass that overrides it.
		return new ObjectInputStream(getResponseBodyAsStream());
	}
	
	// these cannot be supported by synchronous client. 
	public String getResponseBodyAsString() {
		throw new UnsupportedOperationException();
	}

	public InputStream getResponseBodyAsStream() {
		throw new UnsupportedOperationException();
	}

	public DataBuffer getDataBufferReceived() {
		throw new UnsupportedOperationException();
	}
	
}
