package ca.syberia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses a date with the first of several patterns (GMT, Locale.US) that fits. Safe to share
 * between threads.
 */
public class MultiDateFormatter {

	private final SimpleDateFormat[] m_formats;

	public MultiDateFormatter(String[] patterns) {
		m_formats = new SimpleDateFormat[patterns.length];
		for (int i = 0; i < patterns.length; i++) {
			m_formats[i] = new SimpleDateFormat(patterns[i], Locale.US);
			m_formats[i].setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	}

	/**
	 * @throws ParseException if no pattern fits
	 */
	public synchronized Date parse(String text) throws ParseException {
		// Patterns are tried in the order given and the first fit wins. parse may accept a leading
		// part of the text, so an earlier, shorter pattern can win over a fuller one.
		for (SimpleDateFormat format : m_formats) {
			try {
				return format.parse(text);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		throw new ParseException("Unparseable date: \"" + text + "\"", 0);
	}
}
