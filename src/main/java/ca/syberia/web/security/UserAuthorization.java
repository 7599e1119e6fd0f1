package ca.syberia.web.security;

import ca.syberia.field.NmxField;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Enables checking that a user has the right to perform tasks.
 *
 */
public interface UserAuthorization
{
   /**
    * Shared text for refusing a request that lacks the needed permission.
    */
   public static final String UNAUTHORIZED_MESSAGE =
      "Unauthorized feature request";


   /**
    * Check whether the user behind the request has the permission.
    */
   public boolean userHasPermission( HttpServletRequest request, Permission permission );

   /**
    * Check whether the user of the session has the permission.
    */
   public boolean userHasPermission( HttpSession session, Permission permission );

   /**
    * Check whether the user has the permission identified by the URI.
    */
   boolean userHasPermission( String userId, NmxField permissionUri )
      throws IllegalArgumentException;

   /**
    * Check whether the user has the permission.
    */
   boolean userHasPermission( String userId, Permission permission );
}
