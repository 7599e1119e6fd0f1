/*
 * Reads a request's User-Agent header and checks whether a user-agent string contains a fixed
 * marker anywhere, case-sensitively; a null agent never matches.
 */
package ca.syberia.web;

import javax.servlet.http.HttpServletRequest;

public class BrowserUtilities
{
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String TAURUS_BROWSER = "Taurus";

    private BrowserUtilities()
    {
    }

    public static String getUserAgent(HttpServletRequest request)
    {
        return request.getHeader(USER_AGENT_HEADER);
    }

    public static boolean isTaurusBrowser(String userAgent)
    {
        return userAgent != null && userAgent.indexOf(TAURUS_BROWSER) > -1;
    }
}
