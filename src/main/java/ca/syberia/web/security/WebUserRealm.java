package ca.syberia.web.security;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Defines a user realm, or the location (storage) of a username
 * and password like combination as well as a userId in Paqlink.
 *
 */
public interface WebUserRealm
{
   public static final String SAVED_FILE_NAME = "users.txt";
   /**
    * Resolves to "users.txt.template".
    */
   public static final String TEMPLATE_FILE_NAME =
      SAVED_FILE_NAME + ".template";

   public static final String PWCIPHER = "pwcipher";
   public static final String USERID = "userid";
   public static final String NAME = "nmx";

   public Principal singleKeyAuthenticate( HttpServletRequest anHttpServletRequest );
   public String[] getUserNames();
   public Object authenticate( String aUsername, String aPassword );
   public Object put ( String aUsername, String aPassword );
   public void save();
}
