package ca.syberia.web.restful;

/**
 * A simple interface for a restful registry service locator.
 * 
 *
 */
public interface RestfulRegistryServiceLocator
{
	/**
	 * The gateway servlet casts the global service locator to this type to reach the registry.
	 */
	public RestfulResourceRegistry getRestfulRegistry();
}
