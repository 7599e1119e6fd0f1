package ca.syberia.web.security;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

/**
 * Used to determine whether the Web Application should be secured
 * against unauthorized access.
 * 
 */

public interface SecurityService
{
   /**
    * These alias the predefined tokens, so results of getLocalAuthenticationMode() can be compared
    * to them with equals.
    */
   public static final NmxField LOCAL_AUTH_MODE_AUTOMATIC = 
      PredefinedTokens.NMX_LOCALAUTHENTICATIONMODE_AUTOMATIC;
   
   public static final NmxField LOCAL_AUTH_MODE_QUICK = 
      PredefinedTokens.NMX_LOCALAUTHENTICATIONMODE_QUICKLOGIN;

   /**
    * In any mode other than this one, a local request for the login account skips the login; see
    * SecurityUtils.isUserPreauthenticated.
    */
   public static final NmxField LOCAL_AUTH_MODE_STANDARD =
      PredefinedTokens.NMX_LOCALAUTHENTICATIONMODE_STANDARD;

   /**
    * Determine whether the Web Application is Secured against unauthorized
    * @returns boolean
    */
   public boolean isSecurityInEffect();

   /**
    * Determine whether the local authentication mode is standard, automatic login,
    * or quickLogin.
    */
   public NmxField getLocalAuthenticationMode();

   /**
    * When in LOCAL_AUTH_MODE_QUICK or LOCAL_AUTH_MODE_AUTOMATIC, get the
    * local account that should be used to login.
    */
   public String getLoginAccount();
   
   /**
    * Array of pages defined by the application as needing security
    */
   public String[] getSecuredPages();

   /**
    * Array of servlet defined by the application as needing security
    */
   public String[] getSecuredServlets();

   /**
    * The resource on the application that is the login page.
    * @return resource path
    */
   public String getLoginResource();

}
