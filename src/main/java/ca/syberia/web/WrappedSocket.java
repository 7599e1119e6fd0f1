/*
 * Adapts a java.net.Socket to SocketWrapper by forwarding each call unchanged to the wrapped
 * socket.
 */
package ca.syberia.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class WrappedSocket implements SocketWrapper {

    /**
     * Never null because the constructor rejects null, so the forwarding methods need no checks.
     */
    private Socket m_socket;

    public WrappedSocket(Socket theSocket) {
        if (theSocket == null) throw new IllegalArgumentException("Socket must not be null");
        m_socket = theSocket;
    }

    public InputStream getInputStream() throws IOException {
        return m_socket.getInputStream();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        m_socket.setSoTimeout(timeout);
    }

    public OutputStream getOutputStream() throws IOException {
        return m_socket.getOutputStream();
    }

    public int getLocalPort() {
        // Returns -1 if the socket is not yet bound.
        return m_socket.getLocalPort();
    }

    public void close() throws IOException {
        // Closing the socket also closes the streams obtained from it.
        m_socket.close();
    }

}
