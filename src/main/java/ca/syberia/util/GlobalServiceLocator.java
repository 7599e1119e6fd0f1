package ca.syberia.util;

/**
 * Holds the one service locator that the application registers; the library casts it to the
 * locator interfaces it needs.
 */
public final class GlobalServiceLocator {

	/**
	 * The field is volatile so that a locator set on one thread is seen by every other thread.
	 */
	private static volatile Object s_serviceLocator;

	private GlobalServiceLocator() {
	}

	public static Object getServiceLocator() {
		return s_serviceLocator;
	}

	/**
	 * The last call wins, and null clears the locator.
	 */
	public static void setServiceLocator(Object serviceLocator) {
		s_serviceLocator = serviceLocator;
	}
}
