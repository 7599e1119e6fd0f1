/*
 * Base for decorators of GenericHttpClient: each method here forwards its call unchanged to the
 * client returned by getHttpClient(). Subclasses supply that delegate and override only the calls
 * they change. Because getHttpClient() is called afresh on every forwarded call, a subclass may
 * return a different delegate over time.
 */
package ca.syberia.web;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public abstract class HttpClientWrapper implements GenericHttpClient {

	@Override
	public void end() throws IOException {
		getHttpClient().end();
	}

	@Override
	public void get(ProgressMonitor monitor) throws IOException {
		getHttpClient().get(monitor);
	}

	@Override
	public void get() throws IOException {
		getHttpClient().get();
	}

	@Override
	public int getContentLength() {
		return getHttpClient().getContentLength();
	}

	@Override
	public String getContentType() {
		return getHttpClient().getContentType();
	}

	@Override
	public DataBuffer getDataBufferReceived() {
		return getHttpClient().getDataBufferReceived();
	}

	@Override
	public Date getLastModified() {
		return getHttpClient().getLastModified();
	}

	@Override
	public InputStream getResponseBodyAsStream() {
		return getHttpClient().getResponseBodyAsStream();
	}

	@Override
	public String getResponseBodyAsString() {
		return getHttpClient().getResponseBodyAsString();
	}

	@Override
	public int getResponseCode() {
		return getHttpClient().getResponseCode();
	}

	@Override
	public String getResponseHeader(String name) {
		return getHttpClient().getResponseHeader(name);
	}

	@Override
	public String getResponseMessage() {
		return getHttpClient().getResponseMessage();
	}

	@Override
	public URL getUrl() {
		return getHttpClient().getUrl();
	}

	@Override
	public boolean isResultOK() {
		return getHttpClient().isResultOK();
	}

	@Override
	public void post() throws IOException {
		getHttpClient().post();
	}

	@Override
	public void post(String body) throws IOException {
		getHttpClient().post(body);
	}

	/**
	 * Offset and length reach the delegate unchanged.
	 */
	@Override
	public void post(byte[] body, int offset, int length) throws IOException {
		getHttpClient().post(body, offset, length);
	}

	@Override
	public void setRequestHeaderIfNotAlreadySet(String name, String value) {
		getHttpClient().setRequestHeaderIfNotAlreadySet(name, value);
	}

	@Override
	public int getSocketTimeout() {
		return getHttpClient().getSocketTimeout();
	}

	@Override
	public void setUseHTTPOneDotZero() {
		getHttpClient().setUseHTTPOneDotZero();
	}

	@Override
	public void setSocketTimeout(int timeoutInMillis) {
		getHttpClient().setSocketTimeout(timeoutInMillis);
	}

	@Override
	public void setRequestHeader(String name, String value) {
		getHttpClient().setRequestHeader(name, value);
	}

	/**
	 * Must not return null; it is called once for every forwarded call.
	 */
	protected abstract GenericHttpClient getHttpClient();
	
	/**
	 * A helper for subclass constructors. It throws IllegalArgumentException on null and otherwise
	 * returns its argument, so the delegate can be checked and assigned in one expression.
	 */
	protected GenericHttpClient checkNullDelegate(GenericHttpClient delegate) {
		if (delegate == null) {
			throw new IllegalArgumentException("The delegate HttpClient may not be null");
		}
		return delegate;
	}

}
