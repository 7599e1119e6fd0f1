/*
 * Starts a TestApplication with no servlets and NoCacheFilter mapped to every path, then checks
 * the caching headers on responses for several paths. /status and names with .nocache. or .jsp get
 * no-cache headers, and /status gets an Expires at epoch 0. A .cache. name gets a public max-age
 * of one month with a matching Expires, and /style.css gets no Cache-Control at all.
 */
package ca.syberia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** NoCacheFilter in front of Jetty's Default servlet. */
public class NoCacheFilterTest {

	/**
	 * 30 days in milliseconds is 2,592,000,000, which matches the max-age of 2592000 seconds
	 * asserted below.
	 */
	private static final long MONTH_MILLIS = 30L * 24 * 60 * 60 * 1000;

	private TestApplication m_application;

	@Before
	public void setUp() throws Exception {
		m_application = new TestApplication();
		m_application.start(new WebResourceDescription[0],
				new WebResourceDescription("nocache", "/*", NoCacheFilter.class.getName()));
	}

	@After
	public void tearDown() throws Exception {
		m_application.stop();
	}

	@Test
	public void pagesAreNotCachedAndCacheFilesAreKeptAMonth() throws Exception {
		HttpClient page = m_application.get("/status");
		assertEquals("no-cache,no-store", page.getResponseHeader("Cache-Control"));
		assertEquals("no-store,no-cache,must-revalidate", page.getResponseHeader("Pragma"));
		// An Expires that parses to time 0 marks the page as already expired.
		assertEquals(0, HttpDateFormatter.get().parse(page.getResponseHeader("Expires")).getTime());

		HttpClient cached = m_application.get("/app.cache.js");
		assertEquals("public,max-age=2592000", cached.getResponseHeader("Cache-Control"));
		long expires = HttpDateFormatter.get().parse(cached.getResponseHeader("Expires")).getTime();
		// Allows 60 s between the filter's clock reading and this one.
		assertTrue(Math.abs(System.currentTimeMillis() + MONTH_MILLIS - expires) < 60000);
	}

	@Test
	public void nocacheNamesAndJspsAreNotCachedOtherFilesAreLeftAlone() throws Exception {
		assertEquals("no-cache,no-store", m_application.get("/app.nocache.js").getResponseHeader("Cache-Control"));
		assertEquals("no-cache,no-store", m_application.get("/pages/view.jsp").getResponseHeader("Cache-Control"));
		assertNull(m_application.get("/style.css").getResponseHeader("Cache-Control"));
	}
}
