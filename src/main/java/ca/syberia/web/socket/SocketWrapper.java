package ca.syberia.web.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/** Provides an abstraction over the {@link java.net.Socket} class.
 * This enables a better test coverage.
 */
public interface SocketWrapper {
    /**
     * See {@link Socket#getInputStream()}
     * @return See {@link Socket#getInputStream()}
     * @throws IOException  See {@link Socket#getInputStream()}
     */
    InputStream getInputStream() throws IOException;

    /**
     * See {@link Socket#setSoTimeout(int)}
     * @throws SocketException  See {@link Socket#setSoTimeout(int)}
     *
     * @param timeout See {@link Socket#setSoTimeout(int)}
     */
    void setSoTimeout(int timeout) throws SocketException;

    /**
     * See {@link Socket#getOutputStream()}
     * @return See {@link Socket#getOutputStream()}
     *
     * @throws IOException  See {@link Socket#getOutputStream()}
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * See {@link Socket#getLocalPort()}
     * @return See {@link Socket#getLocalPort()}
     */
    int getLocalPort();

    /**
     * See {@link Socket#close()}
     * @throws IOException  See {@link Socket#close()}
     */
    void close() throws IOException;

    /**
     * See {@link Socket#getSoTimeout()}
     * @return See {@link Socket#getSoTimeout()}
     * @throws SocketException  See {@link Socket#getSoTimeout()}
     */
    int getSoTimeout() throws SocketException;

    /**
     * See {@link Socket#setKeepAlive(boolean)}
     * @throws SocketException  See {@link Socket#setKeepAlive(boolean)}
     *
     * @param keepAlive See {@link Socket#setKeepAlive(boolean)}
     */
    void setKeepAlive(boolean keepAlive) throws SocketException;

    /**
     * See {@link Socket#getKeepAlive()}
     * @return see {@link Socket#getKeepAlive()}
     * @throws SocketException  {@link Socket#getKeepAlive()}
     */
    boolean isKeepAlive() throws SocketException;

    /**
     * See {@link Socket#isConnected()}
     * @return See {@link Socket#isConnected()}
     */
    boolean isConnected();

    /**
     * See {@link Socket#isClosed()}
     * @return See {@link Socket#isClosed()}
     */
    boolean isClosed();
}
