/*
 * Contract for a resource reached by URI, with one handler per HTTP method. Each handler gets the
 * path info, the request parameters and the remote host, and returns whether it handled the
 * request.
 */
package ca.syberia.web.restful;

import java.util.Map;

public interface RestfulResource 
{
	public boolean handleGet(String pathInfo, Map<String, String[]> parameters, String host);
	public boolean handlePost(String pathInfo, Map<String, String[]> parameters, String host);
	public boolean handlePut(String pathInfo, Map<String, String[]> parameters, String host);
	public boolean handleDelete(String pathInfo, Map<String, String[]> parameters, String host);
	public boolean handleHead(String pathInfo, Map<String, String[]> parameters, String host);
}
