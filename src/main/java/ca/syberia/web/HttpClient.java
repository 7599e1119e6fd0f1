/*
 * A synchronous HTTP client whose response bodies are collected into a DataBuffer. Each
 * constructor builds a DataBufferHttpResponseBuilder with the requested log verbosity, or
 * DEFAULT_LOG_VERBOSITY, and passes it to SynchronousHttpClient along with the URL and any
 * persistence flag or socket factory. The body accessors read that buffer through
 * getDataBufferReceived and return an empty stream or empty string when no buffer is present.
 */
package ca.syberia.web;

import ca.syberia.util.DataBuffer;
import ca.syberia.web.client.DataBufferHttpResponseBuilder;
import ca.syberia.web.client.HttpResponseBuilder;
import ca.syberia.web.client.SynchronousHttpClient;
import ca.syberia.web.socket.SocketFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpClient extends SynchronousHttpClient<DataBuffer> {

	public HttpClient(String url, boolean persistent, int logVerbosity) throws MalformedURLException {
		super(createResponseBuilder(logVerbosity), url, persistent, logVerbosity);
	}

	public HttpClient(String url, boolean persistent, SocketFactory socketFactory, int logVerbosity) throws MalformedURLException {
		super(createResponseBuilder(logVerbosity), url, persistent, socketFactory, logVerbosity);
	}


	public HttpClient(String url, SocketFactory socketFactory, int logVerbosity) throws MalformedURLException {
		// Persistence is fixed to false for this overload.
		super(createResponseBuilder(logVerbosity), url, false, socketFactory, logVerbosity);
	}
	
	public HttpClient(String url, boolean persistent) throws MalformedURLException {
		super(createResponseBuilder(DEFAULT_LOG_VERBOSITY), url, persistent);
	}
	public HttpClient(String url, int logVerbosity) throws MalformedURLException {
		super(createResponseBuilder(logVerbosity), url, logVerbosity);
	}

	public HttpClient(String url, SocketFactory socketFactory) throws MalformedURLException {
		super(createResponseBuilder(DEFAULT_LOG_VERBOSITY), url, socketFactory);
	}

	public HttpClient(String url) throws MalformedURLException {
		super(createResponseBuilder(DEFAULT_LOG_VERBOSITY), url);
	}
	public HttpClient(URL url, boolean persistent, int logVerbosity) {
		super(createResponseBuilder(logVerbosity), url, persistent, logVerbosity);
	}
	public HttpClient(URL url, boolean persistent, SocketFactory socketFactory, int logVerbosity) {
		super(createResponseBuilder(logVerbosity), url, persistent, socketFactory, logVerbosity);
	}

	public HttpClient(URL url, boolean persistent, SocketFactory socketFactory) {
		super(createResponseBuilder(DEFAULT_LOG_VERBOSITY), url, persistent, socketFactory);
	}

	public HttpClient(URL url, boolean persistent) {
		super(createResponseBuilder(DEFAULT_LOG_VERBOSITY), url, persistent);
	}

	public HttpClient(URL url, int logVerbosity) {
		super(createResponseBuilder(logVerbosity), url, logVerbosity);
	}
	public HttpClient(URL url, SocketFactory socketFactory) {
		super(createResponseBuilder(DEFAULT_LOG_VERBOSITY), url, socketFactory);
	}
	public HttpClient(URL url) {
		super(createResponseBuilder(DEFAULT_LOG_VERBOSITY), url);
	}

	/**
	 * Builds a new builder for each client, so no two clients share one.
	 */
	private static HttpResponseBuilder<DataBuffer> createResponseBuilder(int logVerbosity) {
		return new DataBufferHttpResponseBuilder(logVerbosity);
	}

	@Override
	public InputStream getResponseBodyAsStream() {

		// The stream covers only the first getLength bytes, so any spare capacity in the buffer's
		// array is not read.
		DataBuffer dataBuffer = getDataBufferReceived();

		if (dataBuffer == null) {
			return new ByteArrayInputStream(new byte[0], 0, 0);
		}
		// ByteArrayInputStream does not copy, so the stream reads the buffer's own array.
		return new ByteArrayInputStream(dataBuffer.getBuffer(), 0, dataBuffer.getLength());
	}

	@Override
	public String getResponseBodyAsString() {
		if (getDataBufferReceived() == null) {
			return "";
		}
		// The bytes are decoded with the platform default charset, limited to getLength bytes.
		return new String(getDataBufferReceived().getBuffer(), 0, getDataBufferReceived().getLength());
	}

	@Override
	public DataBuffer getDataBufferReceived() {
		// The body object comes from the response builder given to the superclass constructor.
		return getResponseBody().getBody();
	}
}
