/*
 * Tracks user activity through a process-wide singleton and notifies registered observers. touch
 * records a monotonic mark and forwards the request to each observer's keeper, which renews its
 * own mark only if the observer accepts the request. A repeating timer task, started when the
 * first observer is added, calls checkTimeouts every interval; a keeper whose timeout has elapsed
 * offers it to its observer and is dropped once the observer accepts. The m_observers lock guards
 * the list, the task flag and every touch.
 */
package ca.syberia.web;

import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.util.timer.AbstractSaferTimerTask;
import ca.syberia.util.timer.SaferTimer;
import ca.syberia.util.timer.SaferTimerForwarder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;

import javax.servlet.http.HttpServletRequest;

public class UserActivityMonitor
{
    /**
     * One-minute check period used by the singleton.
     */
    private static final long CHECK_INTERVAL_MS = Time.minutesToMillis(1);
    /**
     * Set either by createInstance or lazily by instance().
     */
    private static UserActivityMonitor s_instance;
    private final SaferTimer m_timer;
    private final long m_checkInterval;
    private final Collection<UserActivityTimeoutKeeper> m_observers = new ArrayList<UserActivityTimeoutKeeper>(2);
    /**
     * Read without the lock by isUserActive; stays 0 until the first touch.
     */
    private volatile long m_lastTouchMark = 0;
    /**
     * Stays true once set, so the task keeps running even after the list empties and is refilled.
     */
    private boolean m_taskScheduled = false;

    public synchronized static UserActivityMonitor createInstance(SaferTimer timer)
    {
        if(s_instance != null)
        {
            // A second call fails, including after instance() has already created the singleton.
            throw new IllegalStateException();
        }        
        s_instance = new UserActivityMonitor(timer,CHECK_INTERVAL_MS);
        return s_instance;
    }
    
    public synchronized static UserActivityMonitor instance()
    {
        if(s_instance == null)
        {
            // The default timer runs on a thread named "UserActivity".
            s_instance = UserActivityMonitor.createInstance(new SaferTimerForwarder(new Timer("UserActivity")));
        }
        return s_instance;
    }

    UserActivityMonitor(SaferTimer timer,long checkInterval)
    {
        m_timer = timer;
        m_checkInterval = checkInterval;
    }

    private void scheduleTaskToPerform()
    {
        // Initial delay 0: the first check runs at once, then every m_checkInterval ms.
        m_timer.schedule(new UserTimeoutTask(),0,m_checkInterval);
        m_taskScheduled = true;
    }

    void checkTimeouts()
    {
        synchronized(m_observers)
        {
            // The iterator's remove is used so keepers can be dropped while the list is traversed.
            for(Iterator<UserActivityTimeoutKeeper> i = m_observers.iterator(); i.hasNext();)
            {
                UserActivityTimeoutKeeper keeper = i.next();
                if(keeper.checkTimeout())
                    i.remove();
            }
        }
    }

    public boolean removeObserver(UserActivityObserver observer)
    {
        synchronized(m_observers)
        {
            for(Iterator<UserActivityTimeoutKeeper> i = m_observers.iterator(); i.hasNext();)
            {
                UserActivityTimeoutKeeper keeper = i.next();
                // Only the first keeper for an equal observer is removed if it was added more than
                // once.
                if(keeper.getObserver().equals(observer))
                {
                    i.remove();
                    return true;
                }
            }
        }
        return false;
    }

    public void addObserver(UserActivityObserver observer)
    {
        // A timeout of 0 means the observer never times out, since checkTimeout requires a
        // positive value.
        addObserver(observer,0);
    }

    public void addObserver(UserActivityObserver observer,long timeoutMillis)
    {
        synchronized(m_observers)
        {
            m_observers.add(new UserActivityTimeoutKeeper(observer,timeoutMillis));
            if(m_observers.size() == 1 && !m_taskScheduled)
            {
                scheduleTaskToPerform();
            }
        }
    }

    public void touch()
    {
        touch(null);
    }

    public void touch(HttpServletRequest req)
    {
        synchronized(m_observers)
        {
            // Recorded under the lock, before any observer sees the request.
            m_lastTouchMark = MonotonicTime.mark();
            for(UserActivityTimeoutKeeper observer : m_observers)
            {
                observer.touch(req);
            }
        }
    }

    public boolean isUserActive(long periodMillis)
    {
        // For example, a last touch 30 s ago makes isUserActive(60000) true and
        // isUserActive(20000) false.
        return MonotonicTime.elapsedMillis(m_lastTouchMark) < periodMillis;
    }

    class UserTimeoutTask
        extends AbstractSaferTimerTask
    {
        public UserTimeoutTask()
        {
            super(UserTimeoutTask.class.getSimpleName());
        }
        @Override
        public void doRun()
        {
            checkTimeouts();
        }
    }

    private static class UserActivityTimeoutKeeper
    {
        private final UserActivityObserver m_observer;
        private final long m_timeoutMillis;
        private volatile long m_lastTouchMark;

        public UserActivityTimeoutKeeper(UserActivityObserver observer, long timeoutMillis)
        {
            m_observer = observer;
            m_timeoutMillis = timeoutMillis;
            // Starts the clock at registration, so an observer that is never touched times out
            // measured from when it was added.
            m_lastTouchMark = MonotonicTime.mark();
        }

        public UserActivityObserver getObserver()
        {
            return m_observer;
        }

        void touch(HttpServletRequest req)
        {
            // The mark is renewed and touch() called only when the observer accepts this request.
            if(m_observer.doTouch(req))
            {
                m_lastTouchMark = MonotonicTime.mark();
                m_observer.touch();
            }
        }

        boolean checkTimeout()
        {
            // Offers the timeout to the observer at each check until it accepts it or a touch renews the mark
            if(m_timeoutMillis > 0 && MonotonicTime.elapsedMillis(m_lastTouchMark) > m_timeoutMillis)
            {
                // For a 5-minute timeout and 6 minutes elapsed, if timeout() returns false the
                // keeper stays and is offered again at the next check.
                if(m_observer.timeout())
                    return true;
            }
            return false;
        }
    }
}
