package ca.syberia.util.progress;

import ca.syberia.util.Log;

/**
 * Tracks the percentage done of a job; thread safe. A child monitor passes touches and its share
 * of progress on to its parent. Progress only goes forward, and is done at 100 percent.
 */
public class ProgressMonitor {

	private final String m_name;
	private final ProgressMonitor m_parent;
	private final float m_percentOfParent;
	private final int m_logVerbosity;
	private final boolean m_log;

	private float m_percentDone;
	private int m_numIncrements;
	private int m_incrementsDone;

	public ProgressMonitor(String name) {
		this(name, Log.VERBOSE);
	}

	/**
	 * @param logVerbosity the level at which the progress is logged
	 */
	public ProgressMonitor(String name, int logVerbosity) {
		this(name, null, 0f, logVerbosity, true);
	}

	/**
	 * @param percentOfParent the share, in percent, of the parent's job that this job is
	 * @param log whether this monitor logs its own progress (at the parent's verbosity)
	 */
	public ProgressMonitor(String name, ProgressMonitor parent, float percentOfParent, boolean log) {
		// Without a parent, the monitor logs at VERBOSE.
		this(name, parent, percentOfParent, parent == null ? Log.VERBOSE : parent.m_logVerbosity, log);
	}

	private ProgressMonitor(String name, ProgressMonitor parent, float percentOfParent, int logVerbosity,
			boolean log) {
		m_name = name;
		m_parent = parent;
		m_percentOfParent = percentOfParent;
		m_logVerbosity = logVerbosity;
		m_log = log;
	}

	/**
	 * Signals that the job is still alive.
	 */
	public void touch() {
		// Every touch is logged, not only progress; the parent then touches its own parent, up to
		// the root.
		if (m_log && Log.isOn(m_logVerbosity)) {
			Log.report(this, 1, m_logVerbosity, m_name + ": working");
		}
		if (m_parent != null) {
			m_parent.touch();
		}
	}

	public void setPercentDone(Object source, int percentDone) {
		update(source, percentDone, false, true);
	}

	public void setDone(Object source) {
		update(source, 100f, false, true);
	}

	/**
	 * @param numIncrements the number of increments that make the whole job
	 */
	public synchronized void setNumIncrements(int numIncrements) {
		m_numIncrements = numIncrements;
		// Resets the count, so increments made before this call are forgotten.
		m_incrementsDone = 0;
	}

	/**
	 * @param log whether to log the progress that this increment makes
	 */
	public void increment(Object source, int increments, boolean log) {
		float percentDone;
		synchronized (this) {
			m_incrementsDone += increments;
			// Without a total, increments are counted but no percent is derived.
			if (m_numIncrements <= 0) {
				return;
			}
			// Example: 3 of 12 increments gives 100 * 3 / 12 = 25 percent.
			percentDone = 100f * m_incrementsDone / m_numIncrements;
		}
		// Outside the lock, so logging and the parent's update never run while this monitor is
		// held.
		update(source, percentDone, false, log);
	}

	public synchronized int getPercentDone() {
		// Truncates; 99.9 reads as 99.
		return (int) m_percentDone;
	}

	public synchronized boolean isDone() {
		return m_percentDone >= 100f;
	}

	private void update(Object source, float percent, boolean relative, boolean log) {
		float gained;
		int percentDone;
		synchronized (this) {
			float wanted = relative ? m_percentDone + percent : percent;
			// Clamped to at most 100 and never below the current value, so progress only moves
			// forward.
			float newPercent = Math.max(m_percentDone, Math.min(100f, wanted));
			gained = newPercent - m_percentDone;
			m_percentDone = newPercent;
			percentDone = (int) newPercent;
		}
		// No gain means nothing to log or pass up; repeated or backward updates stop here.
		if (gained <= 0f) {
			return;
		}
		if (log && m_log && Log.isOn(m_logVerbosity)) {
			Log.report(source, 2, m_logVerbosity, m_name + ": " + percentDone + "% done");
		}
		if (m_parent != null) {
			// Passes up only the gain, scaled to this monitor's share, as a relative step that is
			// always logged. Example: gaining 50 in a child worth 20 percent adds 10 to the
			// parent.
			m_parent.update(source, gained * m_percentOfParent / 100f, true, true);
		}
	}
}
