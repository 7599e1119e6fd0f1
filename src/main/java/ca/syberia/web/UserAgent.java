package ca.syberia.web;

import ca.syberia.util.StringHelper;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class UserAgent
{
    private static volatile String m_userAgent = null;

    public static void setUserAgent(String userAgent)
    {
        m_userAgent = userAgent;
    }

    public static String getUserAgent()
    {
        return m_userAgent;
    }

    public static boolean isUserAgentSet()
    {
        return !StringHelper.isBlank(m_userAgent);
    }

    public static void unSetUserAgent()
    {
        m_userAgent = null;
    }
}
