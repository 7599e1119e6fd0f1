package ca.syberia.util.timer;

/**
 * A timer for tasks whose failures do not stop it.
 */
public interface SaferTimer {

	/**
	 * Runs the task after the delay, then again each period, all in milliseconds.
	 */
	void schedule(AbstractSaferTimerTask task, long delay, long period);
}
