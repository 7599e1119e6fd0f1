package ca.syberia.web.client;

import ca.syberia.util.DataBuffer;
import ca.syberia.web.ContentDecoderFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Converts the body of an HTTP response to a String.  Note that binary data 
 * will not be handled correctly, so this is only appropriate for html bodies.  
 * Decodes the content according to the Content-Encoding header.
 */
public class StringHttpResponseBuilder extends HttpResponseBuilder<String> {

	/**
	 * getLength counts the chars of the decoded string. It differs from Content-Length whenever
	 * the body was compressed or holds multi-byte characters.
	 */
	private final class StringHttpResponseBody implements HttpResponse.HttpResponseBody<String> {
		private final String m_string;

		/**
		 * Constructor sets body string.
		 * @param string Http response string.
		 */
		StringHttpResponseBody(String string) {
			m_string = string;
		}

		public int getLength() {
			return m_string.length();
		}

		public String getBody() {
			return m_string;
		}

	}

	/**
	 * Constructor.
	 */
	public StringHttpResponseBuilder() {
		this(AbstractHttpClient.DEFAULT_LOG_VERBOSITY);
	}

	/**
	 * Constructor.
	 * @param logVerbosity verbosity to log responses at.
	 */
	public StringHttpResponseBuilder(int logVerbosity) {
		super(logVerbosity);
	}
	
	/**
	 * Reads the response body into a String.
	 */
	protected HttpResponse.HttpResponseBody<String> readBody(HttpResponseStatus status, 
			Map<String, String> headers,InputStream inputStream, String url) throws IOException {
		int contentLength = parseContentLength(HttpResponse.getResponseHeader(headers, AbstractHttpClient.HTTP_HEADER_CONTENT_LENGTH));
		// Reads at most contentLength raw bytes, in chunks of up to 8192: 20000 bytes arrive as
		// 8192, 8192 and 3616. An early end of stream keeps what arrived. Decoding starts only
		// once the raw bytes are collected.
		if (contentLength > 0) {
			ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream(Math.min(contentLength, 8192));
			byte[] chunk = new byte[8192];
			int bytesRead = 0;
			while (bytesRead < contentLength) {
				int read = inputStream.read(chunk, 0, Math.min(chunk.length, contentLength - bytesRead));
				if (read < 0) {
					break;
				}
				bodyBytes.write(chunk, 0, read);
				bytesRead += read;
			}
			inputStream = ContentDecoderFactory.getContentDecoder(
					getResponseHeader(AbstractHttpClient.HTTP_HEADER_CONTENT_ENCODING), new ByteArrayInputStream(bodyBytes.toByteArray()));
			String string = new String(new DataBuffer(inputStream, -1).getBuffer(), "UTF-8");
			return new StringHttpResponseBody(string);
		} else if (contentLength == -1) {
			// With -1 the decoder reads the raw stream directly, with no byte count limiting it.
			DataBuffer buffer = new DataBuffer(ContentDecoderFactory.getContentDecoder(
					getResponseHeader(AbstractHttpClient.HTTP_HEADER_CONTENT_ENCODING), inputStream), contentLength);
			return new StringHttpResponseBody(new String(buffer.getBuffer(), "UTF-8"));
		}
		// A length of 0, or a negative one other than -1, yields no body object.
		return null;
	}
	

}
