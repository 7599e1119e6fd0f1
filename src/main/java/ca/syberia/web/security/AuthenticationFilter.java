package ca.syberia.web.security;

import ca.syberia.util.GlobalServiceLocator;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that passes a request on when security is off, when the session already holds an
 * authenticated client, or when the realm authenticates it from the request itself. Otherwise it
 * answers 401 and stops the chain.
 */
public class AuthenticationFilter implements Filter
{
    
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }   
    
   /**
    * 
    * Checks to see if the request has come from an authenticated client.
    * If not then it checks if the user wants to be authenticated.
    * If the user can not be authenticated then the chain is broken
    * and an HTTP_401_AUTHORIZATION_REQUIRED error is returned to
    * the browser.
    */
    public void doFilter(ServletRequest request, ServletResponse response, 
                         FilterChain chain) throws IOException,
                                                   ServletException
    {
        
        // Even with security off, continueChain still runs, so every request thread gets a client
        // marker before the chain.
        if (!isAuthenticationRequired())
        {
            continueChain(request, response, chain);
        }
        else
        {
            //Already Authenticated
            Credentials clientInfo = ClientInfo.getAuthenticatedClient((HttpServletRequest)request);
            if (clientInfo != null)
            {
                continueChain(request, response, chain);
            }
            else
            {
                //Couldn't authenticate by looking at HttpSession.  See if the credentials were
                //made available to the request.
                SecurityLocator locator = (SecurityLocator) GlobalServiceLocator.getServiceLocator();
                WebUserRealm realm = locator.getRealm();
                
                // A null principal means the request carried no credentials the realm accepts.
                Principal user = realm.singleKeyAuthenticate((HttpServletRequest) request);
                if (user != null)
                {
                    continueChain(request, response, chain);
                    
                }
                else
                {
                    //Create a challenge to the browser to authenticate them!
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                }
            }
        }    
    }    
    
    private void continueChain(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
                                                                                                          ServletException
    {
        // This must run before chain.doFilter so that code further down can call
        // ClientInfo.getAuthenticatedClient() on this thread. getSession() creates a session when
        // the request has none.
        ClientInfo.makeNonSessionClientAvailable(((HttpServletRequest) request).getSession());
        chain.doFilter(request, response);
    }
    
    private boolean isAuthenticationRequired()
    {
        SecurityLocator locator = (SecurityLocator) GlobalServiceLocator.getServiceLocator();
        return locator.getSecurityService().isSecurityInEffect();
    }
    
    public void destroy()
    {
    }

}
