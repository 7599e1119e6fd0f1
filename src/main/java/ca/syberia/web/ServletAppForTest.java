/*
 * Jetty servlet app that maps a key servlet at /key and an action servlet to every path ending in
 * .page.
 */
package ca.syberia.web;

import org.mortbay.jetty.servlet.ServletHttpContext;

public class ServletAppForTest extends JettyServletApp {
	protected void addServlets(ServletHttpContext context) throws Exception {
		context
				.addServlet("KeyServlet", "/key",
						"ca.syberia.web.security.SharedKeyServlet");
		context.addServlet("ActionServlet", "*.page",
				"ca.syberia.web.ActionServlet");
	}
}
