/*
 * Each get or post sends one request, after which the getters read that response's status, headers
 * and body; the tests call end before the next request, also after a failed one.
 */
package ca.syberia.web;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * An HTTP client that sends one request at a time and gives access to the last response.
 */
public interface GenericHttpClient {

	void end() throws IOException;

	void get(ProgressMonitor monitor) throws IOException;

	void get() throws IOException;

	int getContentLength();

	String getContentType();

	DataBuffer getDataBufferReceived();

	Date getLastModified();

	InputStream getResponseBodyAsStream();

	String getResponseBodyAsString();

	int getResponseCode();

	String getResponseHeader(String name);

	String getResponseMessage();

	URL getUrl();

	boolean isResultOK();

	void post() throws IOException;

	void post(String body) throws IOException;

	/**
	 * Sends length bytes starting at offset: offset 1 and length 3 of "abcdef" send "bcd".
	 */
	void post(byte[] body, int offset, int length) throws IOException;

	void setRequestHeaderIfNotAlreadySet(String name, String value);

	int getSocketTimeout();

	void setUseHTTPOneDotZero();

	/**
	 * The time-out is in milliseconds.
	 */
	void setSocketTimeout(int timeoutInMillis);

	void setRequestHeader(String name, String value);
}
