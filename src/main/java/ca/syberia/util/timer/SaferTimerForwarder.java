/*
 * Hands each task to the wrapped java.util.Timer, which repeats it with fixed delay and refuses a
 * task already scheduled.
 */
package ca.syberia.util.timer;

import java.util.Timer;

/**
 * A SaferTimer that forwards to a java.util.Timer.
 */
public class SaferTimerForwarder implements SaferTimer {

	private final Timer m_timer;

	public SaferTimerForwarder(Timer timer) {
		m_timer = timer;
	}

	@Override
	public void schedule(AbstractSaferTimerTask task, long delay, long period) {
		m_timer.schedule(task, delay, period);
	}
}
