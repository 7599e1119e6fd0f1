/*
 * Declares the socket operations callers need (streams, read timeout, local port and close), so
 * implementations other than java.net.Socket can stand in.
 */
package ca.syberia.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public interface SocketHelper {

    InputStream getInputStream() throws IOException;
    public void setSoTimeout(int timeout) throws SocketException;
    public OutputStream getOutputStream() throws IOException;
    public int getLocalPort();
    public void close() throws IOException;

}
