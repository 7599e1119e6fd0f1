/*
 * Creates HttpClient instances, expanding server-relative paths into absolute http URLs on a
 * configured host and port.
 */
package ca.syberia.web;

import java.net.MalformedURLException;

public class SimpleHttpClientFactory
    implements GenericHttpClientFactory
{
    // Constants
    private static final String PORT_SEPARATOR = ":";
    private static final String HTTP_PROTOCOL = "http://";
    private static final int DEFAULT_PORT = 80;

    // Members
    private final String m_host;
    private final int m_port;

    // Constructors
    public SimpleHttpClientFactory()
    {
        // With no host, create passes every URL through unchanged.
        this.m_host = null;
        this.m_port = 0;
    }

    public SimpleHttpClientFactory(String host, int port)
    {
        this.m_host = host;
        // A zero or negative port falls back to 80.
        if(port > 0)
            this.m_port = port;
        else
            this.m_port = DEFAULT_PORT;
    }

    public SimpleHttpClientFactory(String host)
    {
        this.m_host = host;
        this.m_port = DEFAULT_PORT;
    }

    // Implements GenericHttpClientFactory
    @Override
    public GenericHttpClient create(String url)
        throws MalformedURLException
    {
        if(m_host == null || url == null || ! url.startsWith("/"))
            return new HttpClient(url);
        else
        {
            return new HttpClient(HTTP_PROTOCOL+m_host
                                  +(m_port != DEFAULT_PORT ? PORT_SEPARATOR+m_port : "")
                                  +url);
        }
    }
}
