/*
 * Static helpers for building web pages and URLs: query-string assembly and URL trimming by plain
 * string searches, and HTML written straight to a PrintWriter. appendQueryString walks the map's
 * keys and hands each to the appendParam overloads, which choose between a single value and
 * several values per key. printPage wraps a body between the markup from printHead and printFoot.
 * getDateSelector builds year, month and day SELECT elements plus hour, minute and second text
 * inputs, all named from one base name.
 */
package ca.syberia.web;

import ca.syberia.util.collections.MultiValueMap;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.SimpleTimeZone;

/**
 * A set of static methods for creating html/web based UIs and query string manipulation.
 *
 */

public class HtmlUtilities {
	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private HtmlUtilities() {
		
	}
	/**
	 * Used by chopAfterFirstSlash to skip past the scheme separator before it looks for a path
	 * slash.
	 */
	private static final String DOUBLE_SLASH = "//";
	/**
	 * Append the given name/value pairs in params onto the given requestUrl
	 *  using the http query string format.
	 */
	public static void appendQueryString(StringBuilder requestUrl, MultiValueMap<String, String> params) {
		Iterator<String> it = params.keySet().iterator();

		if (it.hasNext()) {
			String key = it.next();
			if (requestUrl.indexOf("?") > 0) {
				requestUrl.append('&');
			}
			else {
				requestUrl.append('?');
			}
			appendParam(requestUrl, params, key);

			while (it.hasNext()) {
				key = it.next();
				requestUrl.append('&');
				appendParam(requestUrl, params, key);
			}
		}
	}
	private static void appendParam(StringBuilder requestUrl, MultiValueMap<String, String> params, String key) {
		// Multi-valued keys go to the iterator overload, giving name=v1&name=v2; other keys go to
		// the single-string overload.
		if (params.isMultiValue(key)) {
			appendParam(requestUrl, key, params.getValues(key));
		}
		else {
			appendParam(requestUrl, key, params.get(key));
		}
	}
	
	/**
	 * Given the entire URL, returns the URL minus the query string.  I.e. finds
	 *  the '?' (if one exists) and removes the query string portion leaving
	 *  just the URL portion.
	 */
	public static String chopQueryString(String url) {
		String newUrl = url;

		if (url != null) {
			int queryIndex = url.indexOf('?');
			if (queryIndex > -1) {
				newUrl = url.substring(0, queryIndex);
			}
		}
		return newUrl;
	}
	
	/**
	 * Returns the URL up to (not including) its last '/'.
	 */
	public static String chopAfterLastSlash(String url) {
		String newUrl = url;

		if (url != null) {
			int lastSlashIndex = url.lastIndexOf("/".charAt(0));
			if (lastSlashIndex >= 0) {
				newUrl = url.substring(0, lastSlashIndex);
			}
		}
		return newUrl;
	} 
	
	/**
	 * Given a string like this: Cookie;version=1
	 * this method will return the string minus the version, i.e.
	 * "Cookie"
	 * 
	 * 
	 */
	public static String chopAfterFirstSemiColon(String value) {
		String newValue = value;

		if (value != null) {
			// "Cookie;version=1" gives "Cookie"; null or a value without ';' passes through
			// unchanged.
			int firstSemiColonIndex = value.indexOf(";");
			if (firstSemiColonIndex >= 0) {
				newValue = value.substring(0, firstSemiColonIndex);
			}
		}
		return newValue;
	} 
	
	/**
	 * Returns the URL up to (not including) the first '/' after the "//".
	 */
	public static String chopAfterFirstSlash(String url) {
		String newUrl = url;

		if (url != null) {
			final int DOUBLE_SLASH_LENGTH = 2;
			int firstSlashIndex = url.indexOf("/".charAt(0), url.indexOf(DOUBLE_SLASH)+DOUBLE_SLASH_LENGTH);
			if (firstSlashIndex >= 0) {
				newUrl = url.substring(0, firstSlashIndex);
			}
		}
		return newUrl;
	} 
	
	/**
	 * '&' goes only between values, so the last value gets no trailing separator.
	 */
	private static void appendParam(StringBuilder requestUrl, String name, Iterator<String> values) {
		while (values.hasNext()) {
			appendParam(requestUrl, name, values.next());
			if (values.hasNext()) {
				requestUrl.append('&');
			}
		}
	}

	/**
	 * A null value writes nothing, neither the name nor '='; name and value are appended exactly
	 * as given.
	 */
	private static void appendParam(StringBuilder requestUrl, String name, String value) {
		if (value != null) {
			requestUrl.append(name);
			requestUrl.append('=');
			requestUrl.append(value);
		}
	}

	/**
	 * Writes the head with titleBar as the page TITLE, then a single table: a header row with the
	 * bold title and italic subtitle, a red user-message row only when userMessage is non-null,
	 * and a row holding the body. printFoot then closes the page.
	 */
	public static void printPage(
		PrintWriter writer,
		String body,
		String title,
		String subtitle,
		String titleBar,
		String userMessage) {


		printHead(writer, titleBar);
		writer.println("\n<TABLE width=100%>");
		writer.println("\n<TR><TH>");
		writer.println("\n<B>" + title + "</B><BR>");
		writer.println("\n<I>" + subtitle + "</I><BR><HR width=100%>");
		if (userMessage != null) {
			writer.println("\n<TR><TD align=\"center\"><FONT color=\"red\"><B>");
			writer.println("\n" + userMessage);
			writer.println("\n</B></FONT></TH></TR>");
		}
		writer.println("<TR><TD>");
		writer.println(body);
		writer.println("</TD></TR></TABLE>");
		printFoot(writer);
	}

	public static void printPage(PrintWriter writer, 
			String body, 
			String title, 
			String subtitle,
			String titleBar) {
		printPage(writer, body, title, subtitle, titleBar, null);
	}

	/**
	 * Uses title for both the heading and the title bar, with an empty subtitle and no user
	 * message.
	 */
	public static void printPage(PrintWriter writer, String body, String title) {
		printPage(writer, body, title, "", title);

	}

	/**
	 * Opens HTML, HEAD-then-BODY and FONT elements that stay open; callers must finish with
	 * printFoot to close them.
	 */
	public static void printHead(PrintWriter writer, String title) {
		writer.println("<HTML>");
		writer.println("<HEAD>");
		writer.println("<TITLE>" + title + "</TITLE>");
		writer.println("<STYLE type=\"text/css\">");
		writer.println("A        { color: black; } ");
		writer.println("A:focus  { outline: medium solid black; font-weight:bold;font-style:italic;color:red } ");
		writer.println("A:active { outline: medium solid red;   font-weight:bold;font-style:italic;color:red }  ");
		writer.println("BODY   { margin: 0; color: black; padding: 0 }");
		writer.println("</STYLE>");
		writer.println("</HEAD>");
		writer.println("<BODY bgcolor=white color=black>");
		writer.println("<FONT face=Helvetica size=3>");
	}

	public static void printHead(PrintWriter writer) {
		printHead(writer, "Syberia");
	}

	/**
	 * Closes, in reverse order, the FONT, BODY and HTML elements left open by printHead.
	 */
	public static void printFoot(PrintWriter writer) {
		writer.println("</FONT>");
		writer.println("</BODY>");
		writer.println("</HTML>");
	}

	public static void printDateSelector(PrintWriter writer) {
		// An empty base name makes the fields plain Year, Month, Day, Hour, Minute and Second.
		printDateSelector(writer, "");
	}

	public static void printDateSelector(PrintWriter writer, String baseName) {
		writer.println(getDateSelector(baseName));
	}
	public static void printDateSelector(PrintWriter writer, String baseName, long time) {
		writer.println(getDateSelector(baseName, new Date(time)));
	}

	public static String getDateSelector(String baseName) {
		return getDateSelector(baseName, new Date(System.currentTimeMillis()));
	} 
	public static String getDateSelector(String baseName, Date time) {
		// A GMT calendar, so every selected value and the hour, minute and second fields show the
		// given time in GMT, not in local time.
		Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		cal.setTime(time);
		StringBuilder buffer = new StringBuilder();
		buffer.append("\n\t\t<TABLE border=\"0\">");
		buffer.append(
			"\n\t\t\t<TR><TD align=\"center\">Year"
				+ "<TD align=\"center\">Month"
				+ "<TD align=\"center\">Day"
				+ "<TD align=\"center\">Time");
		buffer.append("\n\t\t\t<TR>");
		int[] options = new int[5];
		
		// Year choices come from the current clock, not from time: current year Y yields Y, Y-1,
		// Y-2, Y-3, Y-4 in descending order. If time falls in a year outside that range, no year
		// option is marked selected.
		cal.setTimeInMillis(System.currentTimeMillis());
		options[0] = cal.get(Calendar.YEAR);
		for (int i  = 1; i < options.length; i++) {
			options[i] = (options[i - 1] - 1);
		}

		// Puts the calendar back to the requested time after the clock reading, since the select
		// helpers read their selected field from cal.
		cal.setTime(time);
		buffer.append("\n\t\t\t<TD>" + getYearSelect(baseName, options, cal));
		
		// Zero-based to match Calendar.MONTH, so the submitted month value runs 0 for January
		// through 11 for December.
		options = new int[12];		// Months [0-11]
		for (int i = 0; i < options.length; i++) {
			options[i] = i;
		}
		buffer.append("\n\t\t\t<TD>" + getMonthSelect(baseName, options, cal));
		
		// Always 31 days, whatever the month.
		options = new int[31];		// Days [1-31]
		for (int i = 0; i < options.length; i++) {
			options[i] = i + 1;
		}
		buffer.append("\n\t\t\t<TD>" + getDaySelect(baseName, options, cal));
		// Hour comes from HOUR_OF_DAY, 0 to 23; the values are written without zero padding, so
		// five minutes shows as "5".
		buffer.append(
			"\n\t\t\t<TD> <INPUT type=\"text\" "
				+ "name=\""
				+ baseName
				+ "Hour"
				+ "\" size=\"2\" maxlength=\"2\" value=\""
				+ cal.get(Calendar.HOUR_OF_DAY)
				+ "\">"
				+ ":<INPUT type=\"text\" "
				+ "name=\""
				+ baseName
				+ "Minute"
				+ "\" size=\"2\" maxlength=\"2\" value=\""
				+ cal.get(Calendar.MINUTE)
				+ "\">"
				+ ":<INPUT type=\"text\" "
				+ "name=\""
				+ baseName
				+ "Second"
				+ "\" size=\"2\" maxlength=\"2\" value=\""
				+ cal.get(Calendar.SECOND)
				+ "\">");
		buffer.append("\n\t\t</TABLE>");
		return buffer.toString();
	}
	private static String getYearSelect(String baseName, int[] years, Calendar cal) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("\n\t<SELECT name=\"" + baseName + "Year\">");
		// The option equal to the calendar's year gets the selected attribute.
		for (int year : years) {
			buffer.append("\n\t\t<OPTION value=\""
					+ year
					+ "\""
					+ (year == cal.get(Calendar.YEAR) ? " selected" : "")
					+ ">"
					+ year);
		}
		buffer.append("\n\t</SELECT>");
		return buffer.toString();
	}
	private static String getMonthSelect(String baseName, int[] months, Calendar cal) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("\n\t<SELECT name=\"" + baseName + "Month\">");

		for (int month: months) {
			buffer.append("\n\t\t<OPTION value=\""
				+ month
				+ "\""
				+ (cal.get(Calendar.MONTH) == month ? " selected" : "")
				+ ">"
				+ getMonthString(month));
		}
		buffer.append("  </SELECT>");
		return buffer.toString();
	}
	/**
	 * Maps a zero-based Calendar month to its English name; any value outside 0 to 11 gives an
	 * empty string.
	 */
	private static String getMonthString(int month) {
		switch (month) {
			case 0:
				return "January";
			case 1:
				return "February";
			case 2:
				return "March";
			case 3:
				return "April";
			case 4:
				return "May";
			case 5:
				return "June";
			case 6:
				return "July";
			case 7:
				return "August";
			case 8:
				return "September";
			case 9:
				return "October";
			case 10:
				return "November";
			case 11:
				return "December";
			default:
				return "";
		}
	}
	private static String getDaySelect(String baseName, int[] days, Calendar cal) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("\n\t<SELECT name=\"" + baseName + "Day\">");
		// Marks selected the option equal to the calendar's DAY_OF_MONTH.
		for (int day : days) {
			buffer.append(
				"\n\t\t<OPTION value=\""
						+ day
						+ "\""
						+ (cal.get(Calendar.DAY_OF_MONTH) == day ? " selected" : "")
						+ ">"
						+ day);
		}
		buffer.append("  </SELECT>");
		return buffer.toString();
	}

}
