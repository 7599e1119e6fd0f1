/*
 * Wraps a connected Socket, fetching its input and output streams once at construction and handing
 * out those same instances, while timeout, keep-alive, port, close and state calls go straight to
 * the socket.
 */
package ca.syberia.web.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * {@link SocketWrapper} that delegates to a {@link Socket}.
 */
public class SocketWrapperImpl implements SocketWrapper {

    private final Socket m_socket;
    private final OutputStream m_outputStream;
    private final InputStream m_inputStream;

    /**
     * The socket must already be connected, since Socket.getOutputStream and getInputStream throw
     * IOException otherwise; that failure leaves no wrapper built.
     */
    public SocketWrapperImpl(Socket socket) throws IOException {
        if(socket==null) {
            throw new IllegalArgumentException("Socket must not be null");
        }

        m_socket = socket;
        m_outputStream = socket.getOutputStream();
        m_inputStream = socket.getInputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Always returns the stream cached at construction, so repeated calls share one instance
        // and this method never throws.
        return m_inputStream;
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        m_socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return m_socket.getSoTimeout();
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        m_socket.setKeepAlive(keepAlive);
    }

    @Override
    public boolean isKeepAlive() throws SocketException {
        return m_socket.getKeepAlive();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return m_outputStream;
    }

    @Override
    public int getLocalPort() {
        return m_socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also closes both cached streams, so later reads or writes on them
        // fail.
        m_socket.close();
    }

    @Override
    public boolean isConnected() {
        return m_socket.isConnected();
    }

    @Override
    public boolean isClosed() {
        return m_socket.isClosed();
    }
}
