/*
 * Holds one process-wide User-Agent string in a static volatile field; null or blank counts as not
 * set.
 */
package ca.syberia.web;

import ca.syberia.util.StringHelper;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class UserAgent
{
    private static volatile String s_userAgent = null;

    public static void setUserAgent(String userAgent)
    {
        s_userAgent = userAgent;
    }

    public static String getUserAgent()
    {
        return s_userAgent;
    }

    public static boolean isUserAgentSet()
    {
        return !StringHelper.isBlank(s_userAgent);
    }

    public static void unSetUserAgent()
    {
        s_userAgent = null;
    }
}
