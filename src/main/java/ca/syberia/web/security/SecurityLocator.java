/*
 * Service locator interface for the security objects; SharedKeyServlet and SecurityUtils obtain it
 * by casting the global service locator.
 */
package ca.syberia.web.security;

/**
 * Service Locator for the securrity classes.
 *
 */
public interface SecurityLocator
{
   public UserAuthorization getUserAuthorization();

   public AuthorizationModel getAuthorizationModel();

   public SecurityService getSecurityService();
   
   public WebUserRealm getRealm();

   public SharedKeyHolder getSharedKeyHolder();
}
