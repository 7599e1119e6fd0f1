/*
 * Base class for resources in which every HTTP method handler returns false, declining the
 * request. A subclass overrides only the methods it supports. The gateway servlet turns a false
 * from handlePost into a 400 response.
 */
package ca.syberia.web.restful;

import java.util.Map;

public abstract class AbstractRestfulResource implements RestfulResource
{

	@Override
	public boolean handleGet(String pathInfo, Map<String, String[]> parameters, String host)
	{
		return false;
	}

	@Override
	public boolean handlePost(String pathInfo, Map<String, String[]> parameters, String host)
	{
		return false;
	}

	@Override
	public boolean handlePut(String pathInfo, Map<String, String[]> parameters, String host)
	{
		return false;
	}

	@Override
	public boolean handleDelete(String pathInfo, Map<String, String[]> parameters, String host)
	{
		return false;
	}

	@Override
	public boolean handleHead(String pathInfo, Map<String, String[]> parameters, String host)
	{
		return false;
	}
	
	
}
