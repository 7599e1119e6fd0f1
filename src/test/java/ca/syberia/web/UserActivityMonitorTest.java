/*
 * Drives a UserActivityMonitor that checks every 20 ms on a daemon Timer through
 * SaferTimerForwarder. Observer counts touches and counts down a latch when offered a timeout.
 * request builds a proxy request whose only answer is the User-Agent header. The tests check which
 * touches reach an observer by user agent, that touches keep its timeout away, that refused
 * timeouts come again, and that an observer added without a timeout never times out.
 */
package ca.syberia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.util.timer.SaferTimerForwarder;

import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

/** A UserActivityMonitor checking every 20 ms, with UserAgentTimeoutObservers. */
public class UserActivityMonitorTest {

	/**
	 * A daemon Timer so it cannot keep the JVM running; tearDown also cancels it.
	 */
	private final Timer m_timer = new Timer(true);
	private final UserActivityMonitor m_monitor = new UserActivityMonitor(new SaferTimerForwarder(m_timer), 20);

	private static class Observer extends UserAgentTimeoutObserver {
		final AtomicInteger m_touches = new AtomicInteger();
		final CountDownLatch m_timedOut = new CountDownLatch(1);

		Observer(String userAgent) {
			super(userAgent);
		}

		public void touch() {
			m_touches.incrementAndGet();
		}

		public boolean timeout() {
			m_timedOut.countDown();
			// Returning true accepts the timeout. The first test then expects removeObserver to
			// return false, meaning the observer is no longer registered.
			return true;
		}
	}

	@After
	public void tearDown() {
		m_timer.cancel();
	}

	@Test
	public void touchesRenewAndAQuietPeriodTimesOut() throws Exception {
		Observer observer = new Observer("Firefox");
		m_monitor.addObserver(observer, 400);
		// Touches every 150 ms for four rounds, each well inside the 400 ms timeout. Plain touch()
		// calls alternate with Firefox requests, and both reach the "Firefox" observer, giving 4
		// touches.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(150);
			if (i % 2 == 0) {
				m_monitor.touch();
			} else {
				m_monitor.touch(request("Mozilla/5.0 Firefox/115.0"));
			}
		}
		assertEquals(1, observer.m_timedOut.getCount());
		assertEquals(4, observer.m_touches.get());
		assertTrue(m_monitor.isUserActive(1000));

		// A Chrome agent does not touch the Firefox observer. The count stays 4, and the following
		// 400 ms without touches times it out.
		m_monitor.touch(request("Chrome/120.0"));
		assertEquals(4, observer.m_touches.get());
		assertTrue(observer.m_timedOut.await(2, TimeUnit.SECONDS));
		assertFalse(m_monitor.removeObserver(observer));
	}

	@Test(timeout = 5000)
	public void aRefusedTimeoutIsOfferedAgainAtLaterChecksAndATouchStillRenews() throws Exception {
		AtomicInteger offers = new AtomicInteger();
		Observer observer = new Observer("Firefox") {
			public boolean timeout() {
				offers.incrementAndGet();
				return false;
			}
		};
		// The observer refuses every timeout. Over 300 ms at a 20 ms period there are about 15
		// checks, so the offer count should fall between 0 and 50.
		m_monitor.addObserver(observer, 50);
		Thread.sleep(300);
		m_monitor.touch();
		assertEquals(1, observer.m_touches.get());
		assertTrue(offers.get() > 0 && offers.get() < 50);
		// It is still registered because every timeout was refused.
		assertTrue(m_monitor.removeObserver(observer));
	}

	@Test
	public void aTaurusObserverIsTouchedOnlyByTaurusAndWithoutTimeoutNeverTimesOut() throws Exception {
		Observer observer = new Observer("Taurus");
		// Added without a timeout. Neither a plain touch() nor a Firefox agent reaches a "Taurus"
		// observer; only a Taurus agent does.
		m_monitor.addObserver(observer);
		m_monitor.touch();
		m_monitor.touch(request("Mozilla/5.0 Firefox/115.0"));
		assertEquals(0, observer.m_touches.get());
		m_monitor.touch(request("Taurus/2.0"));
		assertEquals(1, observer.m_touches.get());
		assertFalse(observer.m_timedOut.await(200, TimeUnit.MILLISECONDS));
		assertTrue(m_monitor.removeObserver(observer));
	}

	/**
	 * A dynamic proxy where only getHeader("User-Agent") returns a value. Every other call returns
	 * null, which cannot be unboxed for methods with a primitive return type.
	 */
	private static HttpServletRequest request(String userAgent) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getHeader".equals(method.getName()) && "User-Agent".equals(args[0]) ? userAgent : null);
	}
}
