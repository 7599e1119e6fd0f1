/*
 * Wraps a body stream in a decoder chosen from the Content-Encoding value after trimming and
 * lower-casing it.
 */
package ca.syberia.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Gives a stream that decodes a response body of the given Content-Encoding.
 */
public class ContentDecoderFactory {

	private ContentDecoderFactory() {
	}

	public static InputStream getContentDecoder(String contentEncoding, InputStream inputStream) throws IOException {
		if (contentEncoding == null) {
			return inputStream;
		}
		// So " GZIP " still picks gzip; GZIPInputStream reads its header at once, so a bad header
		// throws IOException here.
		String encoding = contentEncoding.trim().toLowerCase();
		if (encoding.equals("gzip") || encoding.equals("x-gzip")) {
			return new GZIPInputStream(inputStream);
		}
		if (encoding.equals("deflate")) {
			return new InflaterInputStream(inputStream);
		}
		// Identity and unknown encodings get the stream back undecoded.
		return inputStream;
	}
}
