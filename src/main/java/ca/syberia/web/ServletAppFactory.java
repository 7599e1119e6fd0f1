package ca.syberia.web;

import ca.syberia.util.Log;

public class ServletAppFactory {
    static Class class$ca$syberia$web$ServletApp;
    
	public static ServletApp newInstanceOfSubClass(String servletAppClassName) {
		try {
            Class servletAppClass;
			servletAppClass = Class.forName(servletAppClassName);
			ServletApp tempServletApp = (ServletApp) servletAppClass
					.getConstructors()[0].newInstance(null);
			return tempServletApp;
		} catch (ClassNotFoundException e) {
            Log.warning((class$ca$syberia$web$ServletApp == null 
                ? class$ca$syberia$web$ServletApp = class$("ca.syberia.web.ServletApp")
                : class$ca$syberia$web$ServletApp).getName(), 2, servletAppClassName
                                                                              + " cannot be found.");
			return null;
		} catch (ClassCastException e) {
            Log.warning((class$ca$syberia$web$ServletApp == null 
                ? class$ca$syberia$web$ServletApp = class$("ca.syberia.web.ServletApp")
                : class$ca$syberia$web$ServletApp).getName(), 3, servletAppClassName
                                                                              + " is not a subclass of ServletApp");
			return null;
		} catch (Exception e) {
            Log.warning((class$ca$syberia$web$ServletApp == null 
                ? class$ca$syberia$web$ServletApp = class$("ca.syberia.web.ServletApp")
                : class$ca$syberia$web$ServletApp).getName(), 1, "Could not instantiate: "
                                                                              + servletAppClassName, e);
			return null;
		}
    }

    static Class class$(String x0) {
        try
        {
            return Class.forName(x0);
        }
        catch (ClassNotFoundException x1)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x1);
        }
    }
}
