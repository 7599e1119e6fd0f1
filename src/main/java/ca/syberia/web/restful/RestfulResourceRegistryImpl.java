/*
 * Keeps resources in a HashMap keyed by URI. Registration rejects a null URI and, unless forced, a
 * URI that is already bound; a forced call replaces the old entry. Lookup and removal go straight
 * to the map, and removal reports whether a non-null resource was removed.
 */
package ca.syberia.web.restful;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RestfulResourceRegistryImpl implements RestfulResourceRegistry 
	{
		private final Map<String, RestfulResource> m_uriResourceMap = new HashMap<>();
		
		
		@Override
		public void registerResource(String uri, RestfulResource resource, boolean force) 
		{
			if (uri == null)
			{
				throw new IllegalArgumentException("A resource must have a no-null uri to qualify registration");
			}
			if (!force)
			{
				RestfulResource existing = m_uriResourceMap.get(uri);
				if (existing != null)
				{
					throw new IllegalArgumentException("URI must be unique. There is already a resource registered with URI " + uri);
				}
			}		
			m_uriResourceMap.put(uri, resource);
		}
		
		
		@Override
		public RestfulResource getResource(String uri)
		{
			 return m_uriResourceMap.get(uri);
		}
	
		
		@Override
		public boolean deregisterResource(String uri) 
		{
			if(m_uriResourceMap == null) return false;
			return m_uriResourceMap.remove(uri) != null;
		}
	
		
		protected Set<String> getRegisteredResourceKeys()
		{
			// This is the map's live key view, so removing a key through it deregisters that
			// resource.
			return m_uriResourceMap.keySet();
		}

}
