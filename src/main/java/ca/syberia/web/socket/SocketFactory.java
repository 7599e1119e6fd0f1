package ca.syberia.web.socket;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.util.logging.LogMessageThrottle;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** 
 * Factory to create sockets.
 */
public class SocketFactory {
    
    private static final int MIN_LOGGABLE_CONNECT_TIME = 5000; //ms
    
    private final SocketWrapper m_socket;
    private final int m_port;
    private final String m_hostName;

    /**
     * Keeps m_socket null so getSocket opens a new connection to this host and port on each call.
     */
    public SocketFactory(String hostName, int port) {
        m_hostName = hostName;
        m_port = port;
        m_socket = null;
    }

    /**
     * Host and port stay unset because getSocket returns the given socket before it reads them.
     */
    public SocketFactory(SocketWrapper socket) {
        m_port = -1;
        m_hostName = null;
        m_socket = socket;
    }

    /** Get a socket from this socket factory.
     * If the factory was constructed with a socket, that socket is returned.
     * Otherwise a new socket is created and connected to
     * the host and port passed in during construction, retrying while
     * binding fails until the timeout has elapsed.
     *
     * @param timeoutMillis connect timeout in milliseconds.
     * @return a socket. 
     * @throws IOException socket creation failed.
     */
    public SocketWrapper getSocket(int timeoutMillis) throws IOException {
        // A supplied socket comes back as is on every call, and the timeout is ignored.
        if(m_socket!=null) {
            return m_socket;
        }
        
        InetSocketAddress endpoint = new InetSocketAddress(m_hostName, m_port);
        LogMessageThrottle log = new LogMessageThrottle(timeoutMillis/2);
        
        Socket socket = null;
        long startMarks = MonotonicTime.mark();
        // Only a BindException triggers a retry with a fresh Socket. A connect timeout or any
        // other IOException ends the call at once.
        for(;;) {
            try {
                socket = new Socket();
                socket.connect(endpoint, timeoutMillis);
                break;
            }
            catch(BindException e) {
                String message = "Could not connect a socket to "+endpoint;
                // The deadline is checked only after a failure, so the last attempt can start just
                // before the deadline and run past it.
                if (MonotonicTime.elapsedMillis(startMarks) > timeoutMillis) {
                    message += " in "+timeoutMillis+" ms.";
                    Log.error(this, 2, message);
                    throw ExceptionsHelper.createIOWithCause(message, e);
                }
                log.report(this, Log.WARNING, 3, message + " , retyring");
            }
        }
        
        long elapsed = MonotonicTime.elapsedMillis(startMarks);
        // This warning covers slow successful connects, whatever the timeout. For example, 6000 ms
        // spent retrying is logged.
        if (elapsed > MIN_LOGGABLE_CONNECT_TIME) {
            Log.warning(this,1,"Creating the socket took "+elapsed+" ms ("+endpoint+")");
        }
        return createSocketWrapper(socket);
    }

    /**
     * Overridable so subclasses can wrap the connected socket differently.
     */
    protected SocketWrapper createSocketWrapper(Socket socket) throws IOException {
        return new SocketWrapperImpl(socket);
    }
}
