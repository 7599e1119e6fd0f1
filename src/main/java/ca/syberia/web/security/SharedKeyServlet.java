/*
 * Serves the requesting session's shared key as plain text over GET at the /key path, and refuses
 * POST with a 400 error. Each request looks up the shared key holder through the global service
 * locator, cast to SecurityLocator.
 */
package ca.syberia.web.security;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.web.HtmlUtilities;
import ca.syberia.web.HttpUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SharedKeyServlet extends HttpServlet
{
   public static final String URL_PATTERN = "/key";
   public static final String KEY_SERVLET_URL_SUFFIX = URL_PATTERN;

   /**
    * Keeps the part of url that chopAfterFirstSlash returns and appends /key to it.
    */
   public static String getKeyUrl( String url )
   {
      return
         HtmlUtilities.chopAfterFirstSlash( url ) +
         KEY_SERVLET_URL_SUFFIX;
   }

   protected void doGet(
      HttpServletRequest request, HttpServletResponse response )
      throws ServletException, IOException
   {
      try
      {
         // Disabling caching makes each GET fetch the key afresh instead of reusing a stored
         // response.
         HttpUtil.setNoCache( response );

         SecurityLocator locator =
            (SecurityLocator)GlobalServiceLocator.getServiceLocator();
         SharedKeyHolder skh = locator.getSharedKeyHolder();

         MasterKeyHolder.SharedKey key = skh.getSharedKey( request.getSession() );
         PrintWriter writer = response.getWriter();
         writer.write( key.getAsString() );
         writer.flush();
      }
      catch ( Exception e ) {
         // Any failure, including a failed locator cast or a SecurityException from the key
         // holder, is rethrown wrapped in a ServletException.
         throw new ServletException( e );
      }
   }

   protected void doPost(
      HttpServletRequest request, HttpServletResponse response )
      throws ServletException, IOException
   {
      response.sendError( HttpServletResponse.SC_BAD_REQUEST,
                          "Does not accept posts at this URL" );
   }
}
