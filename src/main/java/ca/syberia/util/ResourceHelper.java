package ca.syberia.util;

import java.net.URL;

/**
 * Finds class-path resources.
 */
public final class ResourceHelper {

	private ResourceHelper() {
	}

	/**
	 * @param name the resource's path from the class-path root, with or without a leading '/'
	 * @return the resource's URL, or null if there is none
	 */
	public static URL getResource(String name) {
		// ClassLoader.getResource takes a path without a leading '/'.
		String path = name.startsWith("/") ? name.substring(1) : name;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The context loader is tried first, then the loader of this class.
		URL url = loader == null ? null : loader.getResource(path);
		if (url == null) {
			url = ResourceHelper.class.getClassLoader().getResource(path);
		}
		return url;
	}
}
