/*
 * A shared formatter for the three HTTP date forms, RFC 822, RFC 850 and asctime, handed to
 * MultiDateFormatter in that order. get() builds the single instance lazily on its first call and
 * returns it on every later call.
 */
package ca.syberia.web;

import ca.syberia.util.MultiDateFormatter;

public class HttpDateFormatter extends MultiDateFormatter {

	private static HttpDateFormatter s_instance;

	/**
	 * The RFC 822 and RFC 850 patterns carry a literal GMT suffix, while the asctime pattern has
	 * no zone text.
	 */
	private static final String RFC_822 = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
	private static final String RFC_850 = "EEEEE, dd-MMM-yy HH:mm:ss 'GMT'";
	private static final String ASCTIME =  "EEE MMM d HH:mm:ss yyyy";
	
	

	
	private HttpDateFormatter() {
		super(new String[] {
				RFC_822,
				RFC_850,
				ASCTIME});
	}
	
	public static HttpDateFormatter get() {
		if (s_instance == null) {
			s_instance = new HttpDateFormatter();
		}
		
		return s_instance;
	}
}
