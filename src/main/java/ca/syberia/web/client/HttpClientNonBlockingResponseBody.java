package ca.syberia.web.client;

import ca.syberia.util.DataBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.jcip.annotations.NotThreadSafe;

/**
 * An adapter for a SynchronousHttpClient<InputStream> that, when asked for an InputStream, will
 * return an input stream that itself keeps a reference to this HttpClientNonBlockingResponseBody.
 * When that input stream is closed, the HttpClientNonBlockingResponseBody will automatically be
 * closed. This approach is less efficient and is way less tricky to use than using the unadorned
 * SynchronousHttpClient version.
 */
@NotThreadSafe
public class HttpClientNonBlockingResponseBody
		extends SynchronousHttpClient<InputStream> {

	public HttpClientNonBlockingResponseBody(final String url) throws MalformedURLException {
		this(new URL(url));
	}

	public HttpClientNonBlockingResponseBody(final URL url) {
		super(new InputStreamHttpResponseBuilder(DEFAULT_LOG_VERBOSITY), url);
	}
	

	@Override
	public InputStream getResponseBodyAsStream() {
		return new CloseClientOnStreamClose();
	}

	InputStream getInputStream() {
		return getResponseBody().getBody();
	}


	@Override
	public void end() throws IOException {
		// Does nothing; the client is ended when the response stream is closed.
	}


	@Override
	public String getResponseBodyAsString() {
		throw new UnsupportedOperationException();
	}

	@Override
	public DataBuffer getDataBufferReceived() {
		return null;
	}

	/**
	 * Ends the client using the inherited implementation.
	 * 
	 * @throws IOException if there's a problem closing the socket.
	 */
	void originalEnd() throws IOException {

		super.end();
	}

	
	// Input stream over the response body that ends the client when closed.
	class CloseClientOnStreamClose extends InputStream {

		@Override
		public void close() throws IOException {
			originalEnd();
			getInputStream().close();
		}

		@Override
		public int available() throws IOException {
			return getInputStream().available();
		}

		@Override
		public void mark(int readLimit) {
			getInputStream().mark(readLimit);
		}

		@Override
		public boolean markSupported() {
			return getInputStream().markSupported();
		}

		@Override
		public int read() throws IOException {
			return getInputStream().read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return getInputStream().read(b, off, len);
		}

		@Override
		public int read(byte[] b) throws IOException {
			return getInputStream().read(b);
		}

		@Override
		public void reset() throws IOException {
			getInputStream().reset();
		}

		@Override
		public long skip(long n) throws IOException {
			return getInputStream().skip(n);
		}

		@Override
		public String toString() {
			return getInputStream().toString();
		}
	}


}
