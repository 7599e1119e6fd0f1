package ca.syberia.web;

import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpUtil
{
    public static final String CONTENT_TYPE_HTML = "text/html";  // MIME type for html files
    public static final String CONTENT_TYPE_PNG = "image/png";  // MIME type for png files
    
    public static final String HTTP_HEADER_EXPIRES = "Expires";
    public static final String HTTP_HEADER_CACHECONTROL = "Cache-Control";
    public static final String HTTP_HEADER_PRAGMA = "Pragma";

    private static final String ALL_SCRIPT_INCLUDED = "allScriptIncluded";
    
    private HttpUtil()
    {
    }
    
    /*
     * Put an indication in the request that all javascript has already been included so that we don't do it multiple times
     */
    public static void setAllScriptIncluded(HttpServletRequest request)
    {
        // Only Boolean.TRUE is recognised by isAllScriptIncluded; any other attribute value reads
        // as not included.
        request.setAttribute(ALL_SCRIPT_INCLUDED, Boolean.TRUE);
    }
    
    /*
     * Return whether it has been indicated that all javascript has already been included
     */
    public static boolean isAllScriptIncluded(HttpServletRequest request)
    {
        Object includeAllScript = request.getAttribute(ALL_SCRIPT_INCLUDED);
        return (includeAllScript != null && includeAllScript.equals(Boolean.TRUE));
    }

    /*
     * Set the page content type to HTML
     */
    public static void setContentTypeHtml(HttpServletResponse response)
    {
        response.setContentType(CONTENT_TYPE_HTML);
    }

    /*
     * Set headers to tell the browser not to cache the response
     */
    public static void setNoCache(HttpServletResponse response) 
    {
        // A date of 0 is the epoch, so the response is already expired when it arrives.
        response.setDateHeader(HTTP_HEADER_EXPIRES, 0);
        response.setHeader(HTTP_HEADER_CACHECONTROL, "no-cache,no-store");
        response.setHeader(HTTP_HEADER_PRAGMA, "no-store,no-cache,must-revalidate");
    }
    

    /**
     * Retrieve web page from a remote web server
     * @param address URL of the web page to retrieve
     * @param webProxy the webProxy and port to use in the form: 'webProxy:port'
     * @return contents of web page
     * @exception IOException
     */
    public static synchronized String getContentFromWeb(
        String address, 
        String webProxy)
        throws IOException
    {
        // Synchronized because it changes JVM-wide proxy system properties. The lock only orders
        // callers of this method; other code reading those properties at the same time can see the
        // temporary values.
        HttpClient client = null;
        boolean proxySet = false;
        // Captured before any change so the finally block can put back exactly what was there.
        String previousProxyHost = System.getProperty("http.proxyHost");
        String previousProxyPort = System.getProperty("http.proxyPort");
        try
        {
            // see if we need to use a webProxy server to access the web
            if((webProxy != null) && (webProxy.length() > 0))
            {
                // extract address and port from webProxy string
                StringTokenizer tokenizer = new StringTokenizer(webProxy,":");
                // Expects "host:port": "proxy:8080" gives host "proxy" and port "8080". Without a
                // port, the port becomes an empty string, and tokens after the second are ignored.
                // A value made only of colons has no token, and nextToken throws
                // NoSuchElementException.
                String proxyhost = tokenizer.nextToken();
                String proxyport = "";
                if(tokenizer.hasMoreTokens())
                {
                    proxyport = tokenizer.nextToken();
                }
            
                // set up for use of webProxy 
                proxySet = true;
                System.setProperty("http.proxyHost",proxyhost);
                System.setProperty("http.proxyPort",proxyport);
            }

            // set up the client to retrieve the web page 
            client = new HttpClient(address);

            // get the page
            client.get();

            // return the page contents
            return(client.getResponseBodyAsString());
        }
        finally
        {
            // if a connection was ever established, close it
            if(client != null)
            {
                // release the client
                try
                {
                    // A close failure is only logged so it does not replace the returned page or
                    // the original exception.
                    client.end();
                }
                catch(IOException e)
                {
                    Log.error(HttpUtil.class.getSimpleName(), 1, "Unable to close HttpClient", e);
                }
            }

            // remove temporary use of webProxy (if applicable) by restoring the properties we modified
            if(proxySet)
            {
                Properties props = System.getProperties();
                // Both properties are removed first, so one that was absent before this call stays
                // absent afterwards.
                props.remove ("http.proxyHost");
                props.remove ("http.proxyPort");
                if(previousProxyHost != null)
                {
                    props.setProperty("http.proxyHost", previousProxyHost);
                }
                if(previousProxyPort != null)
                {
                    props.setProperty("http.proxyPort", previousProxyPort);
                }
                System.setProperties(props);
            }
        }
    }

}
