/*
 * Starts and stops an embedded Jetty server for servlet applications. startServer builds a
 * listener on the given port and registers the realm and a form authenticator. It then fills the
 * named context in a fixed order: servlets from the subclass hook, the described servlets, the
 * default servlet at "/", and the filters. Finally it sets the resource base and, when the
 * security service says security is in effect, adds authentication constraints. Later calls find
 * running servers through Jetty's static server registry by context path, which lets
 * authentication be toggled on the "/" context and servers be stopped by context name.
 */
package ca.syberia.web;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.web.security.SecurityLocator;
import ca.syberia.web.security.SecurityService;
import ca.syberia.web.security.WebUserRealm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.SocketListener;
import org.mortbay.http.UserRealm;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Dispatcher;
import org.mortbay.jetty.servlet.FormAuthenticator;
import org.mortbay.jetty.servlet.ServletHttpContext;
import org.mortbay.jetty.servlet.WebApplicationHandler;

public class JettyServletApp implements ServletApp {
  /**
   * Relative to the working directory; setResourceBase must be called before startServer for a
   * different value to be used.
   */
  private static final String DEFAULT_RESOURCE_BASE = "./web";
  private static final String LOG_APP_NAME = "ServletApp";
  private static final String BASE_CONTEXT = "/";
  private String m_resourceBase = DEFAULT_RESOURCE_BASE;

  /**
   * Hook called first while the context is filled, before the described servlets and the default
   * servlet are added.
   */
  protected void addServlets(ServletHttpContext context) throws Exception {
    // add servlets in this method in subclasses
  }

  public void startServer(int port, String contextName, WebUserRealm realm) {
    startServer(port, contextName, realm, new EmptyFilterFactory());
  }

  public void startServer(
      int port, String contextName, WebUserRealm realm, FilterFactory filterFactory) {
    startServer(
        port, contextName, realm, new WebResourceDescription[0], filterFactory);
  }

  public void startServer(
      int port,
      String contextName,
      WebUserRealm theRealm,
      WebResourceDescription[] servlets,
      FilterFactory filterFactory) {
    if (Log.isInfo()) {
      Log.info(
          LOG_APP_NAME,
          0,
          "ServletApp Port: " + port + ", context: " + contextName);
    }
    // Filters are fetched before any server object exists, so an exception from the factory ends
    // startup before a server is created.
    WebResourceDescription[] filters = filterFactory.getFilters();
    SecurityService securityService = getSecurityService();

    // set up the server
    SocketListener listener = new SocketListener();
    listener.setPort(port);
    // Both limits come from WebServerConfiguration defaults rather than from arguments.
    listener.setMaxThreads(WebServerConfiguration.DEFAULT_MAX_THREADS);
    listener.setMaxIdleTimeMs(WebServerConfiguration.DEFAULT_SO_TIMEOUT);

    Server server = new Server();
    server.addListener(listener);
    // The realm must also be a Jetty UserRealm. This cast sits outside the try block, so a
    // mismatch throws to the caller instead of being logged.
    server.addRealm((UserRealm) theRealm);

    FormAuthenticator authenticator = new FormAuthenticator();
    authenticator.setLoginPage("/pages/util/login.jsp");
    // A failed login is sent to the application's initial page with a message query parameter.
    authenticator.setErrorPage(getInitialPage() + "?message=Login%20Failed");

    try {
      // Jetty's Server returns the context for this path, creating a servlet context if none
      // exists.
      ServletHttpContext context = (ServletHttpContext) server.getContext(contextName);
      WebApplicationHandler webApplicationHandler = new WebApplicationHandler();
      context.addHandler(webApplicationHandler);
      Log.debug(LOG_APP_NAME, 1, "ServletApp starting");
      addServlets(context);
      addServlets(servlets, context);
      // Added after the application servlets, so "/" serves static files from the resource base
      // for paths they don't map.
      addDefaultServlet(context);
      addFilters(webApplicationHandler, filters);
      context.setResourceBase(getResourceBase());
      context.setAuthenticator(authenticator);
      context.setRealmName(WebUserRealm.NAME);
      // Without security in effect no constraints are added, although the authenticator and realm
      // are still configured.
      if (securityService.isSecurityInEffect()) {
        addSecurityConstraints(context);
      }
      // Any exception from setup or start is logged at error level and not rethrown, so callers
      // cannot tell from this method whether the server is running.
      server.start();
    } catch (Exception e) {
      if (Log.isError()) {
        Log.error(LOG_APP_NAME, 0, "ServletApp server error: " + e);
      }
    }
  }

  private SecurityService getSecurityService() {
    return ((SecurityLocator) GlobalServiceLocator.getServiceLocator())
        .getSecurityService();
  }

  private String getResourceBase() {
    return m_resourceBase;
  }

  public void setResourceBase(String base) {
    m_resourceBase = base;
  }

  private void addDefaultServlet(ServletHttpContext context)
      throws java.lang.ClassNotFoundException,
          java.lang.InstantiationException,
          java.lang.IllegalAccessException {
    // Maps Jetty's Default servlet at the base context "/".
    WebResourceDescription servlet =
        new WebResourceDescription(
            "Default", BASE_CONTEXT, "org.mortbay.jetty.servlet.Default");
    addServlet(context, servlet);
  }

  private void addServlets(WebResourceDescription[] servlets, ServletHttpContext context)
      throws java.lang.ClassNotFoundException,
          java.lang.InstantiationException,
          java.lang.IllegalAccessException {
    for (int i = 0; i < servlets.length; i++) {
      WebResourceDescription nextServlet = servlets[i];
      if (Log.isDebug()) {
        Log.debug(LOG_APP_NAME, 1, "Adding servlet " + nextServlet.getName());
      }
      addServlet(context, nextServlet);
    }
  }

  private void addServlet(ServletHttpContext context, WebResourceDescription servlet)
      throws java.lang.ClassNotFoundException,
          java.lang.InstantiationException,
          java.lang.IllegalAccessException {
    context.addServlet(
        servlet.getName(), servlet.getContext(), servlet.getResourceClass());
  }

  private String getInitialPage() {
    return ((WebUtilLocator) GlobalServiceLocator.getServiceLocator()).getInitialPage();
  }

  public void stopServer(String contextName) throws InterruptedException {
    // Iterates over a copy of the registry, so stopping servers during the loop does not disturb
    // the iteration.
    Collection servers = new ArrayList(HttpServer.getHttpServers());
    Iterator i = servers.iterator();
    while (i.hasNext()) {
      Server server = (Server) i.next();
      HttpContext[] contexts = server.getContexts();
      for (int ii = 0; ii < contexts.length; ii++) {
        if (contexts[ii].getContextPath().equals(contextName)) {
          // Stops the whole server holding the matching context, not just that context; the break
          // moves on to the next server.
          server.stop(true);
          server.setAnonymous(true);
          break;
        }
      }
    }
  }

  /**
   * Null or empty names are treated as "/". The first server with a context whose path matches
   * exactly is returned; if none matches, an Exception is thrown.
   */
  public HttpServer getServer(String contextName) throws Exception {
    Collection servers = HttpServer.getHttpServers();
    if (null == contextName || (contextName.length() == 0)) {
      contextName = BASE_CONTEXT;
    }
    Iterator i = servers.iterator();
    while (i.hasNext()) {
      HttpServer server = (HttpServer) i.next();
      HttpContext[] contexts = server.getContexts();
      for (int ii = 0; ii < contexts.length; ii++) {
        if (contexts[ii].getContextPath().equals(contextName)) {
          return server;
        }
      }
    }
    throw new Exception("HttpServer not found.");
  }

  /**
   * Adds the same constraints startServer would, whether or not the security service reports
   * security in effect.
   */
  public void turnOnAuthentication() throws Exception {
    HttpServer server = getServer(BASE_CONTEXT);
    ServletHttpContext sHttpContext =
        (ServletHttpContext) server.getContext(BASE_CONTEXT);
    addSecurityConstraints(sHttpContext);
  }

  public void turnOffAuthentication() throws Exception {
    HttpServer server = getServer(BASE_CONTEXT);
    ServletHttpContext sHttpContext =
        (ServletHttpContext) server.getContext(BASE_CONTEXT);
    // Removes every constraint on "/", including those added at startup.
    sHttpContext.clearSecurityConstraints();
  }

  /**
   * Each filter is defined under its name and mapped to its context path for all dispatch types,
   * so it also runs on forwards and includes, not just direct requests.
   */
  private static void addFilters(
      WebApplicationHandler webAppHandler, WebResourceDescription[] filters) {
    for (int i = 0; i < filters.length; i++) {
      WebResourceDescription nextDescription = filters[i];
      webAppHandler.defineFilter(nextDescription.getName(), nextDescription.getResourceClass());
      webAppHandler.addFilterPathMapping(
          nextDescription.getContext(), nextDescription.getName(), Dispatcher.__ALL);
    }
  }

  /**
   * Protects each secured page and the login resource with one shared constraint; a null page list
   * or login resource is skipped.
   */
  private void addSecurityConstraints(ServletHttpContext context) {
    SecurityConstraint securityConstraint = getSecurityConstraint();
    String[] securedPages = getSecurityService().getSecuredPages();
    if (null != securedPages) {
      for (int i = 0; i < securedPages.length; i++) {
        context.addSecurityConstraint(securedPages[i], securityConstraint);
      }
    }
    String loginResource = getSecurityService().getLoginResource();
    if (null != loginResource) {
      context.addSecurityConstraint(loginResource, securityConstraint);
    }
  }

  /**
   * Requires authentication and accepts any role, so any user the realm authenticates is admitted.
   */
  private SecurityConstraint getSecurityConstraint() {
    SecurityConstraint securityConstraint = new SecurityConstraint();
    securityConstraint.setAuthenticate(true);
    securityConstraint.addRole("*");
    return securityConstraint;
  }
}
