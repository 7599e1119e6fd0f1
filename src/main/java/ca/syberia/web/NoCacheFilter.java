package ca.syberia.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NoCacheFilter implements Filter
{

    public void init(FilterConfig filterConfig)
    {
    }

    public void destroy()
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
        throws IOException, ServletException
    {

        if(request instanceof HttpServletRequest &&
           response instanceof HttpServletResponse)
        {
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            final String path = ((HttpServletRequest)request).getServletPath();
            // Paths with no dot, such as "/home", and JSP pages, such as "/index.jsp", are never
            // cached.
            if((path.indexOf('.') == -1) ||
               path.endsWith(".jsp"))
            {
                HttpUtil.setNoCache(httpResponse);
            }
            else
            {
                /*
                 * We use a certain nomenclature so that things that can be cached are cached
                 * and the things that need to be refreshed are not cached. 
                 * (If, for instance, something is not cached but it should have been, then we
                 * lose a little performance; if something is cached that shouldn't have been
                 * cached, then it will be unclear to the person viewing the page that is displays
                 * stale data)
                 */
                if(path.contains(".nocache."))
                {
                    HttpUtil.setNoCache(httpResponse);
                }
                else if(path.contains(".cache."))
                {
                    // 2,592,000 seconds. The long literals matter because 2,592,000 * 1000 exceeds
                    // the int range.
                    final long cacheTimeSeconds = 60l * 60l * 24l * 30l; // 1 month
                    
                    httpResponse.setDateHeader(HttpUtil.HTTP_HEADER_EXPIRES, 
                        System.currentTimeMillis() + (cacheTimeSeconds * 1000l));
                    httpResponse.setHeader(HttpUtil.HTTP_HEADER_CACHECONTROL, "public,max-age="+cacheTimeSeconds);
                }
            }
        }
        
        // Always continues the chain. Headers are set beforehand so they are in place before the
        // body is written.
        chain.doFilter(request, response);
    }

}
