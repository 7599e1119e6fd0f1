/*
 * Passes a message on to Log unless one went out less than the period ago, and drops the rest
 * without queueing or counting them.
 */
package ca.syberia.util.logging;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

/**
 * Logs at most one message a period; the others are dropped.
 */
public class LogMessageThrottle {

	private final long m_periodMillis;
	private boolean m_reported;
	private long m_lastReportMark;

	public LogMessageThrottle(long periodMillis) {
		m_periodMillis = periodMillis;
	}

	public synchronized void report(Object source, int level, int id, String message) {
		// m_reported lets the first call through whatever m_lastReportMark holds; only logged
		// messages move the mark, so dropped ones never stretch the window.
		if (m_reported && MonotonicTime.elapsedMillis(m_lastReportMark) < m_periodMillis) {
			return;
		}
		m_reported = true;
		m_lastReportMark = MonotonicTime.mark();
		Log.report(source, id, level, message);
	}
}
