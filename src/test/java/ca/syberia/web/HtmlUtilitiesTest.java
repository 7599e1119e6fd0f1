/*
 * Checks query-string building and reading, URL chopping, page and date-selector HTML, and HTTP
 * date parsing, all as plain calls on fixed inputs.
 */
package ca.syberia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.util.collections.MultiValueMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** QueryString, HtmlUtilities and HttpDateFormatter. */
public class HtmlUtilitiesTest {

	@Test
	public void queryStringsAreBuiltAndRead() {
		// Name and value are form-encoded, "a b" as a+b and "&" as %26; a term with no value
		// prints bare, a null value drops the term, and an empty value keeps "e=".
		QueryString query = new QueryString("a b", "x&y").addTerm("flag").addTerm("n", 3).addTerm("none", (String) null)
				.addTerm("e", "");
		assertEquals("?a+b=x%26y&flag&n=3&e=", query.toString());
		assertEquals("a+b=x%26y&flag&n=3&e=", query.toUnprefixedString());
		assertEquals("3", QueryString.getQueryValue("http://h/p" + query, "n"));
		// A term present but empty gives "", while a URL with no query gives null.
		assertEquals("", QueryString.getQueryValue("http://h/p" + query, "e"));
		assertNull(QueryString.getQueryValue("http://h/p", "n"));

		MultiValueMap<String, String> params = new MultiValueMap<>();
		params.add("k", "1");
		params.add("k", "2");
		params.add("j", "3");
		StringBuilder url = new StringBuilder("http://h/p?x=0");
		// A URL that already has "?" gets "&" before the new terms, one without gets "?"; both k
		// values stay together in add order, before j.
		HtmlUtilities.appendQueryString(url, params);
		assertEquals("http://h/p?x=0&k=1&k=2&j=3", url.toString());
		url = new StringBuilder("http://h/p");
		HtmlUtilities.appendQueryString(url, params);
		assertEquals("http://h/p?k=1&k=2&j=3", url.toString());
	}

	@Test
	public void chopsCutAtTheirMarks() {
		assertEquals("http://h:1/a/b", HtmlUtilities.chopQueryString("http://h:1/a/b?c=/d"));
		assertEquals("http://h:1/a", HtmlUtilities.chopAfterLastSlash("http://h:1/a/b"));
		assertEquals("http://h:1", HtmlUtilities.chopAfterFirstSlash("http://h:1/a/b"));
		assertEquals("Cookie", HtmlUtilities.chopAfterFirstSemiColon("Cookie;version=1"));
	}

	@Test
	public void pagesAndDateSelectorsArePrinted() {
		StringWriter page = new StringWriter();
		HtmlUtilities.printPage(new PrintWriter(page), "BODY", "Title", "Sub", "Bar", "Careful");
		String html = page.toString();
		// The five-argument form puts the bar text in TITLE, the title in B, the subtitle in I,
		// and the warning and body on their own lines.
		assertTrue(html.contains("<TITLE>Bar</TITLE>") && html.contains("<B>Title</B>") && html.contains("<I>Sub</I>"));
		assertTrue(html.contains("\nCareful\n") && html.contains("\nBODY\n") && html.trim().endsWith("</HTML>"));
		page = new StringWriter();
		HtmlUtilities.printPage(new PrintWriter(page), "BODY", "Title");
		// The two-argument form prints no FONT color markup.
		assertFalse(page.toString().contains("<FONT color"));

		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Calendar months count from 0, so March is option value 2 but labelled March.
		time.set(time.get(Calendar.YEAR), Calendar.MARCH, 7, 13, 45, 9);
		String selector = HtmlUtilities.getDateSelector("start", time.getTime());
		assertTrue(selector.contains("<OPTION value=\"" + time.get(Calendar.YEAR) + "\" selected>"));
		assertTrue(selector.contains("<OPTION value=\"2\" selected>March"));
		assertTrue(selector.contains("<OPTION value=\"7\" selected>7"));
		assertTrue(selector.contains("name=\"startHour\" size=\"2\" maxlength=\"2\" value=\"13\""));
	}

	@Test
	public void httpDatesParseInTheirThreeForms() throws ParseException {
		// The epoch milliseconds that each of the three HTTP date forms below must parse to.
		long expected = 784111777000L;
		assertEquals(expected, HttpDateFormatter.get().parse("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
		assertEquals(expected, HttpDateFormatter.get().parse("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
		// The asctime form pads a one-digit day with a space, hence two spaces before 6.
		assertEquals(expected, HttpDateFormatter.get().parse("Sun Nov  6 08:49:37 1994").getTime());
		assertEquals(1204329541000L, HttpDateFormatter.get().parse("Fri Feb 29 23:59:01 2008").getTime());
		try {
			HttpDateFormatter.get().parse("yesterday");
			// AssertionError is no ParseException, so it escapes the catch and fails the test.
			throw new AssertionError();
		} catch (ParseException expectedFailure) {
		}
	}
}
