/*
 * Tests UITimeoutTimer by reaching its static TOUCH_AT_MOST_EVERY_MILLISECONDS field through
 * reflection. setUp saves the field's value and tearDown writes it back, so a test can lower it to
 * let every touch through. CountingTask counts down a static latch that setUp replaces before each
 * test.
 */
package ca.syberia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** UITimeoutTimer with a short wait; touches are let through by lowering the 5 s touch throttle. */
public class UITimeoutTimerTest {

	/**
	 * Static because CountingTask is a static nested class with no outer instance. Volatile
	 * because the timer thread reads it.
	 */
	private static volatile CountDownLatch s_ran;
	private final AtomicInteger m_touches = new AtomicInteger();
	private UITimeoutTimer m_timer;
	private Field m_throttle;
	private int m_throttleMillis;

	public static class CountingTask extends TimerTask {
		public void run() {
			s_ran.countDown();
		}
	}

	@Before
	public void setUp() throws Exception {
		s_ran = new CountDownLatch(1);
		m_throttle = UITimeoutTimer.class.getDeclaredField("TOUCH_AT_MOST_EVERY_MILLISECONDS");
		m_throttle.setAccessible(true);
		m_throttleMillis = m_throttle.getInt(null);
	}

	@After
	public void tearDown() throws Exception {
		m_throttle.setInt(null, m_throttleMillis);
		// Removes the listener and cancels the timer's Timer so no task runs into the next test.
		m_timer.setTouchListener(null);
		m_timer.getTimer().cancel();
	}

	@Test
	public void aTouchPostponesTheTaskAndTellsTheListener() throws Exception {
		m_throttle.setInt(null, 0);
		// With a deadline of 800 ms, the touch at 400 ms pushes the task to about 1200 ms. At
		// about 1000 ms the latch must therefore still be 1.
		m_timer = new UITimeoutTimer(new CountingTask(), 800);
		m_timer.setTouchListener(m_touches::incrementAndGet);
		Thread.sleep(400);
		m_timer.touch();
		assertEquals(1, m_touches.get());
		Thread.sleep(600);
		assertEquals(1, s_ran.getCount());
		assertTrue(s_ran.await(2, TimeUnit.SECONDS));
	}

	@Test
	public void aTouchSoonAfterTheLastIsIgnored() throws Exception {
		// The throttle keeps its saved value here. A touch right after construction falls inside
		// it, so the listener is not called and the task runs at about 300 ms.
		m_timer = new UITimeoutTimer(new CountingTask(), 300);
		m_timer.setTouchListener(m_touches::incrementAndGet);
		m_timer.touch();
		assertEquals(0, m_touches.get());
		assertTrue(s_ran.await(2, TimeUnit.SECONDS));
	}
}
