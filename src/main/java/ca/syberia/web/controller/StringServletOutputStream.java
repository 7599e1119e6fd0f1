/*
 * Captures servlet output in memory: both write forms append to the caller's
 * ByteArrayOutputStream, which the caller reads afterwards.
 */
package ca.syberia.web.controller;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;

public class StringServletOutputStream extends ServletOutputStream
{
	private final ByteArrayOutputStream m_output;

	public StringServletOutputStream(ByteArrayOutputStream output)
	{
		m_output = output;
	}

	@Override
	public void write(int b)
	{
		m_output.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		m_output.write(b, off, len);
	}
}
