package ca.syberia.web.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * This wrapper class passes reads through to the wrapped stream and ignores
 * close, so the wrapped stream stays open.
 */

public class PersistentInputStream extends InputStream
{
  private final InputStream m_input;
  
  /**
   * Construct this HTTP input stream
   * @param input the input stream being wrapped
   */
  public PersistentInputStream(InputStream input)
  {
    m_input = input;
  }
  
  /**
   * A consumer that closes the body does not close the wrapped stream.
   */
  @Override
  public void close() throws IOException
  {
    // Do nothing here so that the wrapped stream can still be used after close is called
  }

  @Override
  public int read() throws IOException
  {
    // Only this method reads. Bulk reads fall back to InputStream's byte-by-byte default.
    return m_input.read();
  }

}
