/*
 * Security service used when security is off: it reports no security in effect and standard local
 * authentication mode, and returns null for the login account, secured pages, secured servlets and
 * login resource.
 */
package ca.syberia.web.security;

import ca.syberia.field.NmxField;

/**
 * Security is off
 */
public class OffSecurityService implements SecurityService {

	public boolean isSecurityInEffect() {
		return false;
	}

	public NmxField getLocalAuthenticationMode() {
		return SecurityService.LOCAL_AUTH_MODE_STANDARD;
	}

	public String getLoginAccount() {
		return null;
	}

	public String[] getSecuredPages() {
		return null;
	}

	public String[] getSecuredServlets() {
		return null;
	}

	public String getLoginResource() {
		return null;
	}

}
