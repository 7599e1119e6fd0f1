/*
 * Hands out either a socket preset at construction or a new connection to a stored host and port,
 * so callers can substitute their own SocketWrapper.
 */
package ca.syberia.web;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketFactory {
    private SocketWrapper m_theSocket;
    private String m_hostName;
    private int m_port;
    
    public SocketFactory(String hostName, int port) {
        m_hostName = hostName;
        m_port = port;
    }
    public SocketFactory(SocketWrapper theSocket) {
        m_theSocket = theSocket;
    }

    public SocketWrapper getSocket( ) throws UnknownHostException, IOException  {
        // A preset socket is returned on every call as the same instance; otherwise each call
        // opens a new connection.
        if (m_theSocket != null) return m_theSocket;
        return new WrappedSocket(new Socket(m_hostName, m_port));
    }
}
