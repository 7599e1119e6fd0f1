/*
 * Reads an HTTP response body fully into a DataBuffer. The header-based readBody overrides the
 * base builder's body step: it takes the Content-Length header, passes it to the length-based
 * overload, and wraps the result in a DataBufferHttpResponseBody. A zero length gives no buffer at
 * all. Otherwise the stream goes through a content decoder chosen from the Content-Encoding header
 * before it is buffered.
 */
package ca.syberia.web.client;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.ContentDecoderFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Builder for HttpResponse<DataBuffer> that reads the body as a DataBuffer.
 */
public class DataBufferHttpResponseBuilder
		extends HttpResponseBuilder<DataBuffer> {


	public DataBufferHttpResponseBuilder() {
		this(AbstractHttpClient.DEFAULT_LOG_VERBOSITY);
	}

	/**
	 * @param logVerbosity Indicates the verbosity with which any logging messages output by this
	 *            object are to be displayed. Do not use values less than or equal to zero.
	 */
	public DataBufferHttpResponseBuilder(final int logVerbosity) {
		super(logVerbosity);
	}
	
	@Override
	protected HttpResponse.HttpResponseBody<DataBuffer> readBody(
			final HttpResponseStatus status,
			final Map<String, String> headers,
			final InputStream inputStream,
			final String url)
			throws IOException {

		final int contentLength =
				parseContentLength(HttpResponse.getResponseHeader(headers, AbstractHttpClient.HTTP_HEADER_CONTENT_LENGTH));

		return new DataBufferHttpResponseBody(readBody(status, inputStream, url, contentLength));
	}

	protected DataBuffer readBody(
			final HttpResponseStatus status,
			final InputStream inputStream,
			final String url,
			final int contentLength)
			throws IOException {

		DataBuffer dataBuffer;

		// Zero means an empty body, so nothing is read; the body then holds null and getLength
		// reports 0.
		if (contentLength != 0) {
			final ProgressMonitor readMonitor =
					new ProgressMonitor(("Read DataBuffer for " + url));

			final String encoding = getResponseHeader(AbstractHttpClient.HTTP_HEADER_CONTENT_ENCODING);
			// With an encoding and a known length, exactly contentLength encoded bytes are read
			// into memory first, so the decoder gets a bounded stream; for example, 200 compressed
			// bytes are read before decoding starts.
			final InputStream encoded = encoding == null || contentLength < 0 ? inputStream
					: new ByteArrayInputStream(new DataBuffer(inputStream, contentLength).getBuffer());
			final InputStream decoder =
					ContentDecoderFactory
							.getContentDecoder(encoding, encoded);

			// The length is passed only when the decoder returned the raw stream unchanged;
			// decoded output can differ from the header's length, so -1 is used otherwise.
			dataBuffer = new DataBuffer(new PersistentInputStream(decoder), decoder == inputStream ? contentLength : -1,
					readMonitor, getLogVerbosity());
		} else {
			dataBuffer = null;
		}

		return dataBuffer;
	}
	
	static class DataBufferHttpResponseBody implements HttpResponse.HttpResponseBody<DataBuffer> {
		private final DataBuffer m_dataBuffer;
		
		public DataBufferHttpResponseBody(final DataBuffer dataBuffer) {
			m_dataBuffer = dataBuffer;
		}

		@Override
		public int getLength() {
			// An empty body has no buffer
			return m_dataBuffer == null ? 0 : m_dataBuffer.getLength();
		}

		@Override
		public DataBuffer getBody() {
			return m_dataBuffer;
		}
	}
}
