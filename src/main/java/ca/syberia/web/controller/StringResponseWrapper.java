/*
 * Captures a servlet response in memory instead of passing it on. The output stream wraps one byte
 * buffer, and the writer is created lazily over that same stream with UTF-8 encoding. getString
 * flushes the writer and decodes the whole buffer as UTF-8.
 */
package ca.syberia.web.controller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class StringResponseWrapper extends HttpServletResponseWrapper
{
	private static final String UTF_8 = "UTF-8";

	private final ByteArrayOutputStream m_byteArrayOutput = new ByteArrayOutputStream();
	private final StringServletOutputStream m_stringServletOutput = new StringServletOutputStream(m_byteArrayOutput);  
	private PrintWriter m_writer;

	public StringResponseWrapper(HttpServletResponse response)
	{
		super(response);
	}


	// Override methods to write the output into the byte buffer
	@Override
	public ServletOutputStream getOutputStream() 
	{ 
		return m_stringServletOutput; 
	}

	@Override
	public PrintWriter getWriter() 
	{ 
		// The writer is created once and reused, so text printed through separate getWriter calls
		// shares one encoder and one pending buffer.
		if (m_writer == null)
		{
			m_writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), StandardCharsets.UTF_8), true);
		}
		return m_writer; 
	}


	// Provide a method to extract the string.
	public String getString()
	{
		// Autoflush fires only on println, printf and format, so text from plain print calls may
		// still be buffered until this flush.
		if (m_writer != null)
		{
			m_writer.flush();
		}
		try 
		{
			return new String(m_byteArrayOutput.toByteArray(), UTF_8);
		} 
		catch (UnsupportedEncodingException e) 
		{
			return e.getMessage();
		}
	}

}
