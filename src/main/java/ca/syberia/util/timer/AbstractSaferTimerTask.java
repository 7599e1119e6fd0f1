package ca.syberia.util.timer;

import ca.syberia.util.Log;

import java.util.TimerTask;

/**
 * A TimerTask that logs what {@link #doRun()} throws instead of letting it end the timer's thread.
 */
public abstract class AbstractSaferTimerTask extends TimerTask {

	private final String m_name;

	public AbstractSaferTimerTask(String name) {
		m_name = name;
	}

	@Override
	public void run() {
		try {
			doRun();
		} catch (Throwable t) {
			Log.error(this, 1, "Timer task " + m_name + " failed", t);
		}
	}

	protected abstract void doRun();
}
