package ca.syberia.web.restful;

/**
 * Resources are keyed by exact URI. The gateway uses the last path segment of the request, e.g.
 * "orders" for "/api/orders".
 */
public interface RestfulResourceRegistry 
{
	/**
	 * Register the restful resource with the given uri
	 * @param uri the resource uri
	 * @param resource the resource
	 * @param force replace any resource already registered with the uri
	 */
	public void registerResource(String uri, RestfulResource resource, boolean force);
	
	/**
	 * Deregister the resource with the given uri
	 * @param uri the resource uri
	 * @return true if the resource has been deregistered, false otherwise
	 */
	public boolean deregisterResource(String uri);
	
	/**
	 * Get the restful resource with the given uri
	 * @param uri the resource uri
	 * @return the resource, or null if none is registered
	 */
	public RestfulResource getResource(String uri);
}
