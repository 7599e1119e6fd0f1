/*
 * Contract for an embedded servlet server. It is started on a port under a named context with a
 * user realm, and optionally filters and resource descriptions. It is stopped by context name, and
 * authentication can be switched on or off.
 */
package ca.syberia.web;

import ca.syberia.web.security.WebUserRealm;

public interface ServletApp {
	public void startServer( int port, String contextName, WebUserRealm webRealm);
	public void startServer( int port, String contextName, WebUserRealm webRealm, FilterFactory aFilterFactory);
	public void startServer( int port, String contextName, WebUserRealm webRealm, WebResourceDescription resources[], FilterFactory aFilterFactory);
	public void setResourceBase(String resourceBasePath);

	public void stopServer(String contextName) throws InterruptedException;
	public void turnOnAuthentication() throws Exception;
	public void turnOffAuthentication() throws Exception;
}
