/*
 * Immutable settings for starting a web server: context name, initial and login pages, port,
 * thread pool bounds and socket timeout. The shorter constructors chain into the full one, filling
 * in the default thread counts and timeout.
 */
package ca.syberia.web;

public class WebServerConfiguration
{
    // Constants
    public static final int DEFAULT_MIN_THREADS = 2;
    public static final int DEFAULT_MAX_THREADS = 20;
    public static final int DEFAULT_SO_TIMEOUT = 10 * 1000;

    // Members
    private final String m_contextName;
    private final String m_initialPage;
    private final String m_loginPage;
    private final int m_port;
    private final int m_maxThreads;
    private final int m_minThreads;
    private final int m_soTimeout;

    // Constructor
    public WebServerConfiguration(String contextName,
                                  String initialPage,
                                  String loginPage,
                                  int port)
    {
        // Uses 20 as the maximum thread count and 10000 as the timeout; the minimum is filled in
        // by the next constructor.
        this(contextName,initialPage,loginPage,port,DEFAULT_MAX_THREADS,DEFAULT_SO_TIMEOUT);
    }

    public WebServerConfiguration(String contextName,
                                  String initialPage,
                                  String loginPage,
                                  int port,
                                  int maxThreads,
                                  int soTimeout)
    {
        // Uses 2 as the minimum thread count.
        this(contextName,initialPage,loginPage,port,DEFAULT_MIN_THREADS,maxThreads,soTimeout);
    }

    public WebServerConfiguration(String contextName,
                                  String initialPage,
                                  String loginPage,
                                  int port,
                                  int minThreads,
                                  int maxThreads,
                                  int soTimeout)
    {
        // Values are stored as given, with no check on port range or that the minimum does not
        // exceed the maximum.
        m_contextName = contextName;
        m_initialPage = initialPage;
        m_loginPage = loginPage;
        m_port = port;
        m_maxThreads = maxThreads;
        m_minThreads = minThreads;
        m_soTimeout = soTimeout;
    }

    public String getContextName()
    {
        return m_contextName;
    }

    public String getInitialPage()
    {
        return m_initialPage;
    }

    public String getLoginPage()
    {
        return m_loginPage;
    }

    public int getPort()
    {
        return m_port;
    }

    public int getMaxThreads()
    {
        return m_maxThreads;
    }

    public int getMinThreads()
    {
        return m_minThreads;
    }

    public int getSoTimeout()
    {
        return m_soTimeout;
    }
}
