/*
 * Builds a ServletApp from a class name chosen at runtime. When the class is missing, of the wrong
 * type or cannot be constructed, it logs a warning and returns null instead of throwing.
 */
package ca.syberia.web;

import ca.syberia.util.Log;

public class ServletAppFactory {
	public static ServletApp newInstanceOfSubClass(String servletAppClassName) {
		try {
			Class<?> servletAppClass = Class.forName(servletAppClassName);
			// Calls the first constructor reflection reports, with no arguments; if that
			// constructor needs parameters, the generic catch below handles it.
			return (ServletApp) servletAppClass.getConstructors()[0].newInstance();
		} catch (ClassNotFoundException e) {
            Log.warning(ServletApp.class.getName(), 2, servletAppClassName + " cannot be found.");
			return null;
		} catch (ClassCastException e) {
            Log.warning(ServletApp.class.getName(), 3, servletAppClassName + " is not a subclass of ServletApp");
			return null;
		} catch (Exception e) {
            Log.warning(ServletApp.class.getName(), 1, "Could not instantiate: " + servletAppClassName, e);
			return null;
		}
    }
}
