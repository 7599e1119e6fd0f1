package ca.syberia.web.client;

import java.nio.charset.StandardCharsets;

/**
 * The HTTP request methods that the clients send.
 */
public enum HttpMethod {
	GET,
	POST;

	public byte[] getBytes() {
		// The request-line token; method names are ASCII, so one byte a letter.
		return name().getBytes(StandardCharsets.US_ASCII);
	}
}
