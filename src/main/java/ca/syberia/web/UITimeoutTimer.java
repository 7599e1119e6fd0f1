/*
 * Runs a task once after a period of inactivity and restarts the countdown whenever touch is
 * called. One shared instance lives in a static field: update replaces it and cancels the old task
 * and Timer, while instance lazily creates a do-nothing one. Touches are throttled, and each
 * accepted touch notifies the listener, cancels the pending task and schedules a fresh instance of
 * the same task class.
 */
package ca.syberia.web;

import ca.syberia.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class UITimeoutTimer {

    /**
     * 1000 ms × 60 × 10 = 600000 ms, ten minutes.
     */
    private static long DEFAULT_TIME_TO_WAIT = 1000 * 60 * 10;
    private static int TOUCH_AT_MOST_EVERY_MILLISECONDS = 5000;
    private static UITimeoutTimer s_instance;
	/**
	 * Static, so a listener set on one instance stays attached after update swaps in a new one.
	 */
	private static TouchListener s_listener;
    private TimerTask m_taskToPerform;
	private long m_millisecondsToWait;
	private Timer m_timer;
	private long m_timeLastTouchDone;
    
    public static UITimeoutTimer update(
            TimerTask aTimerTask,
            long millisecondsToWait) {
        if (s_instance != null) {
            s_instance.getTaskToPerform().cancel();
            // Cancelling the Timer ends its background thread; cancelling only the task would
            // leave that thread alive.
            s_instance.getTimer().cancel();
            s_instance = null;
        }
        s_instance = new UITimeoutTimer( aTimerTask, millisecondsToWait);
        return s_instance;
    }
    
    public static UITimeoutTimer instance() {
        if (s_instance == null)
            s_instance = new UITimeoutTimer(new DoNothingTimerTask(), DEFAULT_TIME_TO_WAIT);
        return s_instance;
    }
    protected static class DoNothingTimerTask extends TimerTask {
        /* (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		public void run() {
		}
    }
	public void setTouchListener(TouchListener listener) {
		s_listener = listener;
	}

    protected UITimeoutTimer(
            TimerTask aTimerTask,
            long millisecondsToWait) {
        super();
        setTaskToPerform(aTimerTask);
        setMillsecondsToWait(millisecondsToWait);
        // Starting the throttle clock here means touches in the first five seconds are ignored.
        setTimeLastTouchDone();
        setTimer(new Timer());
        scheduleTaskToPerform();
    }

    public void touch() {
        // With the last touch at 0 ms, a touch at 4000 or exactly 5000 is dropped because the test
        // is strict, while one at 5001 goes through.
        if(!canDoATouch()) return;
    	if (Log.isDebug()) Log.debug(this, 1, "Doing a touch.");
    	notifyListener();
        getTaskToPerform().cancel();
        // A cancelled TimerTask cannot be scheduled again, so a new instance must replace it.
        setTaskToPerform( cloneTaskToPerform());
        scheduleTaskToPerform();
        setTimeLastTouchDone();
    }

    private void notifyListener() {
    	if (s_listener != null) s_listener.touch();
    }

	/**
     * Can we touch the timer again, or have we already done it in this interval.
     * Returns true if more than TOUCH_AT_MOST_EVERY_MILLISECONDS have passed since the last touch.
	 */
    private boolean canDoATouch() {
    	long millisecondsSinceLastTouch = System.currentTimeMillis() - getTimeLastTouchDone();
		return millisecondsSinceLastTouch > TOUCH_AT_MOST_EVERY_MILLISECONDS;
	}

    private void scheduleTaskToPerform() {
        // Schedules a single run, not a repeating one, after the configured delay counted from
        // now.
        getTimer().schedule(getTaskToPerform(), getMillsecondsToWait());
    }

    private TimerTask cloneTaskToPerform() {
        TimerTask task = getTaskToPerform();

        TimerTask newTask = null;
        try {
            // Needs an accessible no-argument constructor; otherwise the task becomes a
            // DoNothingTimerTask, and the original action no longer runs after this touch.
            newTask = task.getClass().newInstance();
        } catch (Exception e) {
            if (Log.isError())
                Log.error(this, 10, "Error cloning task", e );
            newTask = new DoNothingTimerTask();
        }
        return newTask;
    }
    public long getMillsecondsToWait() {
        return m_millisecondsToWait;
    }
    public void setMillsecondsToWait(long millisecondsToWait) {
        m_millisecondsToWait = millisecondsToWait;
    }
    public TimerTask getTaskToPerform() {
        return m_taskToPerform;
    }
    public void setTaskToPerform(TimerTask taskToPerform) {
        m_taskToPerform = taskToPerform;
    }
    public Timer getTimer() {
        return m_timer;
    }
    public void setTimer(Timer timer) {
        m_timer = timer;
    }

    private long getTimeLastTouchDone() {
		return m_timeLastTouchDone;
	}

	private void setTimeLastTouchDone() {
		m_timeLastTouchDone = System.currentTimeMillis();
	}
}
