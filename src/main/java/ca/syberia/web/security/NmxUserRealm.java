/*
 * Adds two single-key authentication entry points, explicit arguments or request parameters, to
 * WebUserRealm.
 */
package ca.syberia.web.security;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public interface NmxUserRealm extends WebUserRealm {

	public Principal singleKeyAuthenticate(String username, Object userCypher, HttpServletRequest servletRequest);

	public Principal singleKeyAuthenticate(HttpServletRequest servletRequest);

}
