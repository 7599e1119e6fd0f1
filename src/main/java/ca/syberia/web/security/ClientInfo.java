package ca.syberia.web.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Static holder for the authenticated client. The client is kept in the HttpSession and copied
 * into a thread-local for each request.
 */
public class ClientInfo
{
    /**
     * Holds NON_AUTHENTICATED rather than null for a request without a client, so null here means
     * the thread never went through makeNonSessionClientAvailable.
     */
    private final static ThreadLocal<LocalCredentials> CURRENT_USER = new ThreadLocal<LocalCredentials>();
    
    public static final String CLIENT_SESSION_KEY = "client";
    
    
    private ClientInfo()
    {
        //Prevent instantiation.
    }

    
    /**
     * Returns the client made available to the thread processing the
     * current servlet request, or null when that client has not authenticated.
     * @return authenticated client
     * @throws IllegalThreadStateException when no client was made available
     *         to the calling thread.
     */
    public static LocalCredentials getAuthenticatedClient()
    {
        LocalCredentials credentials = CURRENT_USER.get();
        
        if ( credentials ==  null)
        {
            throw new IllegalThreadStateException("getCurrentUserCredentials can not be accessed " +
                                                  "from thread "+Thread.currentThread()+".  " +
                                                  "It must be called on a direct servlet thread only.");
        }
        else if ( credentials == LocalCredentials.NON_AUTHENTICATED)
        {
            // The marker is turned back into null, so callers see null for "not logged in" and an
            // exception for "not a request thread".
            credentials = null;
        }
        
        return credentials;
    }
        
    
    /**
     * Returns the currently authorized client by inspecting the request's HttpSession.
     * @param request whose session is checked for the authenticated client information
     * @return the authenticated client, null when no authenticated client is present
     */
    public static Credentials getAuthenticatedClient(HttpServletRequest request)
    {
        return getAuthenticatedClient(request.getSession());
    }
    
    public static void logOff(HttpSession session)
    {
        // The attribute is removed before invalidate; the session cannot be used afterwards.
        session.removeAttribute(CLIENT_SESSION_KEY);
        session.invalidate();        
    }
    
   
    
    public static LocalCredentials getAuthenticatedClient(HttpSession session)
    {
        // Null when no client is stored. Any other attribute type raises ClassCastException.
        return (LocalCredentials)session.getAttribute(ClientInfo.CLIENT_SESSION_KEY);
    }
    
    protected static void setClient(LocalCredentials client, HttpSession session)
    {
        // Replaces any client already stored in the session.
        session.setAttribute(ClientInfo.CLIENT_SESSION_KEY, client);
    }
    
    /**
     * Makes the client stored in the session available to the calling thread.
     * @param session where the authenticated client and its credentials are stored
     */
    protected static void makeNonSessionClientAvailable(HttpSession session)
    {
        LocalCredentials client = getAuthenticatedClient(session);
        if (client == null)
        {
           //Indicate the web agent has not authenticated
           CURRENT_USER.set(LocalCredentials.NON_AUTHENTICATED);
        }
        else
        {
            CURRENT_USER.set(client);
        }
    }

}
