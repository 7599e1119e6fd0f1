/*
 * Routes POST requests to registered resources. The last segment of the path info selects a
 * resource from a registry obtained through the global service locator. The registry is fetched in
 * init, and fetched again on first use if it is still null. Each response has an empty body: 200
 * when the resource handles the request, 400 when no resource matches or the resource declines.
 */
package ca.syberia.web.restful;

import ca.syberia.util.GlobalServiceLocator;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestfulGatewayServlet extends HttpServlet
{
	private RestfulResourceRegistry m_registry;
	
	@Override
	public void init() throws ServletException
	{
		m_registry = getRestfulResourceRegistry();
	}
	
	private RestfulResourceRegistry getRestfulResourceRegistry()
	{
		// The global locator must implement RestfulRegistryServiceLocator, or this cast throws
		// ClassCastException.
		return ((RestfulRegistryServiceLocator)GlobalServiceLocator.getServiceLocator()).getRestfulRegistry();
	}
	
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		String pathInfo = req.getPathInfo();
		Map<String, String[]> parameters = req.getParameterMap();
		String uri = getUriFromPathInfo(pathInfo);
		
		RestfulResource resource = getRegisteredResource(uri);
		
		boolean canHandle = false;
		if (resource != null)
		{
			// Let the resource handler decide, given the remote host
			canHandle = resource.handlePost(pathInfo, parameters, req.getRemoteHost());
		}
		
		if (canHandle)
			resp.setStatus(HttpServletResponse.SC_OK );		
		else
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST );
		resp.setContentLength(0);
		resp.flushBuffer();
	}
	
	/**
	 * Extracts the last path segment of the path info as the resource uri.
	 * @param pathInfo the request path info
	 * @return the resource uri
	 */
	private String getUriFromPathInfo(String pathInfo)
	{
		// A trailing slash is dropped first. For example, "/api/orders/" becomes "/api/orders",
		// lastIndexOf finds 4, and "orders" is returned. A path with no slash is returned whole.
		if (pathInfo.endsWith("/"))
		{
			pathInfo = pathInfo.substring(0, pathInfo.length()-1);
		}
		int index = pathInfo.lastIndexOf('/');
		return pathInfo.substring(index + 1);
	}
	
	private RestfulResource getRegisteredResource(String uri)
	{
		if (m_registry == null)
		{
			m_registry = getRestfulResourceRegistry();
		}
		return m_registry.getResource(uri);
	}
}
