/*
 * Authorization used when security is off: every permission check, whether by request, session,
 * user id or permission URI, grants access without consulting any user or role.
 */
package ca.syberia.web.security;

import ca.syberia.field.NmxField;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * When the security is disabled, anone can perform the actions that
 * are otherwise secured.
 *
 */
public class SecurityOffUserAuthorization implements UserAuthorization
{
   public boolean userHasPermission( HttpServletRequest request, Permission permission )
   { return true; }
   public boolean userHasPermission( HttpSession session, Permission permission )
   { return true; }
   /**
    * Returns true for any user id and URI, even unknown ones; the declared
    * IllegalArgumentException is never thrown here.
    */
   public boolean userHasPermission( String userId, NmxField permissionUri )
      throws IllegalArgumentException
   { return true; }
   public boolean userHasPermission( String userId, Permission permission )
   { return true; }
}
