/*
 * Runs one HTTP GET or POST through a delegate client, repeating it while the RetryDecision
 * accepts the IOException that failed an attempt, or while the server answers 503, up to a maximum
 * number of tries. Each public get or post wraps the request in an HttpAction and hands it to
 * doHttpActionWithRetries. That loop performs the action, reads the response code and calls end()
 * after every attempt. A 503 makes checkSleep pause before the next try. A per-thread
 * ProgressMonitor, set through the static methods, is touched after each attempt that gets a
 * response, as is any monitor passed to get.
 */
package ca.syberia.web;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.client.HttpMethod;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Class that will retry HTTP operations to a web server when the retry decision
 * allows it (by default on an InterruptedIOException such as a socket timeout)
 * or when the server answers 503. The default maximum number of tries is three.
 */
public class HttpRetryClient extends HttpClientWrapper
{
    private static final int DEFAULT_MAX_TRIES = 3;
    private static final int DEFAULT_TIME_BETWEEN_RETRIES_MILLIS = 1000;
    private static final int SERVICE_UNAVAILABLE = 503;


    /**
     * Shared actions that carry no per-call data are reused. Calls that carry a body or a monitor
     * build a new action each time.
     */
    private static final HttpAction HTTP_GET_ACTION = new HttpGetAction();
    private static final HttpAction HTTP_PARAMETERLESS_POST_ACTION = new HttpParameterlessPostAction();

    /**
     * Each thread sees only its own monitor, and it stays set until
     * clearThreadLocalProgressMonitor or another set replaces it.
     */
    private static ThreadLocal<ProgressMonitor> s_threadLocalProgressMonitor = new ThreadLocal<ProgressMonitor>();
    
    /**
     * One attempt as an object, so the retry loop is the same for every method: perform issues the
     * request on the client's delegate, and getName labels the attempt in debug logs.
     */
    private interface HttpAction
    {
        void perform(HttpRetryClient client) throws IOException;
        String getName();
    }

    /**
     * Consulted only after an attempt throws. Returning true allows another try;
     * HttpTimeoutBackoffClientForwarder uses the same test to decide when to grow its timeout.
     */
    static interface RetryDecision
    {
        boolean keepRetrying(IOException ex);
    }
    
    static class RetryOnInterruptedIO implements RetryDecision
    {
        public boolean keepRetrying(IOException ex)
        {
            // SocketTimeoutException is a subclass of InterruptedIOException, so socket timeouts
            // count as retriable.
            return ex instanceof InterruptedIOException;
        }
    }

    static class RetryOnConnectionResetAndInterruptedIO extends RetryOnInterruptedIO
    {
        public boolean keepRetrying(IOException ex)
        {
            // The message match ignores case. A null message leaves only the interrupted-IO test
            // in effect.
            return super.keepRetrying(ex) || (ex.getMessage() != null && ex.getMessage().toLowerCase().indexOf("connection reset") >= 0); 
        }
    }

    private final RetryDecision m_retryCheck;
    private final GenericHttpClient m_delegate;
    /**
     * Counts the first attempt, so 3 means one request plus at most two retries.
     */
    private int m_maxTries = DEFAULT_MAX_TRIES;
    // time between retries -- default is 1 second
    private long m_timeBetweenRetriesMillis = DEFAULT_TIME_BETWEEN_RETRIES_MILLIS;
    private String m_remoteName = "";

    public HttpRetryClient(GenericHttpClient delegate)
    {
        this(delegate, new RetryOnInterruptedIO());
    }

    public HttpRetryClient(GenericHttpClient delegate, RetryDecision retryDecision)
    {
        m_delegate = checkNullDelegate(delegate);
        m_retryCheck = retryDecision;
    }
    
    public static void setThreadLocalProgressMonitor(
        ProgressMonitor monitor)
    {
        s_threadLocalProgressMonitor.set(monitor);
    }
    
    public static void clearThreadLocalProgressMonitor()
    {
        s_threadLocalProgressMonitor.set(null);
    }
    
    private static ProgressMonitor getThreadLocalProgressMonitor()
    {
        return s_threadLocalProgressMonitor.get();
    }

    public void setMaxTries(int maxTries)
    {
        // Zero would skip the loop and send no request at all.
        if(maxTries < 1)
        {
            throw new IllegalArgumentException(
                "maxTries must be at least 1");
        }
        
        m_maxTries = maxTries;
    }

    /**
     * Sets the time between retries
     * The default is 1 second
     * @param timeBetweenRetriesMillis in milliseconds
     */
    public void setTimeBetweenRetriesms(long timeBetweenRetriesMillis)
    {
        // Zero is allowed, and then a 503 is retried with no pause.
        if(timeBetweenRetriesMillis < 0)
        {
            throw new IllegalArgumentException(
                "Time between retries must be at least 0ms");
        }
        
        m_timeBetweenRetriesMillis = timeBetweenRetriesMillis;
    }

    public void setRemoteEnglishName(String theName)
    {
        m_remoteName = theName;
    }

    public void get() throws IOException
    {
        get(null);
    }

    public void get(ProgressMonitor monitor) throws IOException
    {
        // With a caller monitor, each call gets a new child monitor named "GET" for the delegate's
        // transfer. The caller's monitor itself is touched, and has setDone called, on every
        // attempt.
        doHttpActionWithRetries(
            monitor,
            (monitor == null? HTTP_GET_ACTION :
                new HttpGetAction(
                    new ProgressMonitor("GET", monitor, 5.0f, false))));
    }

    public void post() throws IOException
    {
        post(null);
    }

    public void post(String body) throws IOException
    {
        // A null body sends the bodiless POST rather than an empty string.
        if(body == null)
        {
        	doHttpActionWithRetries(null, HTTP_PARAMETERLESS_POST_ACTION);
        }
        else
        {
        	doHttpActionWithRetries(null, new HttpPostWithStringBodyAction(body));
        }
    }
    
    public void post(byte[] body, int offset, int length) throws IOException
    {
        // A null array falls back to the bodiless POST, and offset and length are then ignored.
        if(body == null)
        {
        	doHttpActionWithRetries(null, HTTP_PARAMETERLESS_POST_ACTION);
        }
        else
        {
        	doHttpActionWithRetries(
        	    null, 
        	    new HttpPostWithByteBodyAction(body, offset, length));
        }
    }
    
    private void doHttpActionWithRetries(
        ProgressMonitor monitor,
        HttpAction action) throws IOException
    {
        // Zero means no response has been read yet. An attempt that throws leaves statusCode as it
        // was, so a timeout on the first try keeps the loop going.
        int statusCode = 0;
        int numTries = 0;
        // Example with maxTries 3 and three 503 answers: attempts 2 and 3 each sleep first, and
        // one more sleep follows the loop, after which the method returns normally. A 200, a 500
        // or any other code stops the loop after that attempt.
        while((statusCode == 0 || statusCode == SERVICE_UNAVAILABLE) && numTries < m_maxTries)
        {
            try
            {
                numTries++;
                // Pauses only when the previous attempt got a 503. The first attempt and retries
                // after an exception start at once.
                checkSleep(statusCode);

                final long startTimeMarks;
                // The start mark is taken only when debug logging is on, because the elapsed time
                // is only reported then.
                if(Log.isDebug())
                {
                    startTimeMarks = MonotonicTime.mark();
                    Log.debug(this, 1,
                        action.getName() + " using url " + getUrl() +
                        ": attempt #" + numTries + " of " + m_maxTries);
                }
                else
                {
                    startTimeMarks = 0l;
                }
                
                if (monitor != null)
                {
                    monitor.touch();
                }

                action.perform(this);
                // Read inside the try, so a failure here is handled like a failed request.
                statusCode = getResponseCode();

                if(Log.isDebug())
                {
                    Log.debug(this, 2,
                        "Completed " + action.getName() +
                        ", url " + getUrl() +
                        ", in " +
                        MonotonicTime.elapsedMillis(startTimeMarks)
                        + " ms." +
                        "  Status code is " +
                        statusCode);
                }
                if (monitor != null)
                {
                    monitor.touch();
                }
                ProgressMonitor threadLocalProgressMonitor = 
                    getThreadLocalProgressMonitor();
                if(threadLocalProgressMonitor != null)
                {
                    threadLocalProgressMonitor.touch();
                }
            }
            catch(IOException ex)
            {
                // The exception from the last allowed try, or one the decision rejects, is logged
                // and rethrown. Any other exception is dropped and the loop tries again; the
                // finally block runs in both cases.
                if(stopRetrying(numTries, ex))
                {
                    Log.warning(this, 6, getUnableToConnectMessage(ex));
                    throw ex;
                }
            }
            finally
            {
                try
                {
                    // Runs after every attempt, whatever its outcome, and before the next one. Its
                    // own failure is only logged, so it cannot replace the request's exception or
                    // result.
                    end();
                }
                catch(IOException ex)
                {
                    Log.error(this, 3, "Unable to close HttpClient", ex);
                }
                
                if(monitor != null)
                {
                    // Called once per attempt, so a retried request marks the caller's monitor
                    // done more than once.
                    monitor.setDone(this);
                }
            }
        }
        // If the last attempt got a 503, one more pause happens before the method returns.
        checkSleep(statusCode);
    }
    
    private void checkSleep(int statusCode)
    {
        if (statusCode == SERVICE_UNAVAILABLE)
        {
            try
            {
                Thread.sleep(m_timeBetweenRetriesMillis);
            }
            catch(InterruptedException e)
            {
                // Restores the interrupt flag for the caller. The pause is cut short, but the
                // retry loop still goes on.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * The remote name is empty unless setRemoteEnglishName was called.
     */
    private String getUnableToConnectMessage(IOException ex)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Unable to connect with ");
        buffer.append(m_remoteName);
        buffer.append(" (");
        buffer.append(getUrl());
        buffer.append(") because: ");
        buffer.append(ex.getMessage());
        
        return buffer.toString();
    }

    private boolean stopRetrying(int numTries, IOException ex)
    {
        // The try count is checked first, so on the final attempt the decision is not consulted
        // and the exception is always rethrown.
        return numTries >= m_maxTries || !m_retryCheck.keepRetrying(ex);
    }

    private static class HttpGetAction implements HttpAction
    {
        private final ProgressMonitor m_monitor;

        public HttpGetAction()
        {
            this(null);
        }

        public HttpGetAction(ProgressMonitor progressMonitor)
        {
            m_monitor = progressMonitor;
        }

        public void perform(HttpRetryClient client) throws IOException
        {
            // The shared instance passes a null monitor to the delegate's get.
            client.getHttpClient().get(m_monitor);
        }

        public String getName()
        {
            return HttpMethod.GET.toString();
        }
    }

    private static class HttpParameterlessPostAction implements HttpAction
    {
        public HttpParameterlessPostAction()
        {
            // nothing to do
        }

        public void perform(HttpRetryClient client) throws IOException
        {
            client.getHttpClient().post();
        }

        public String getName()
        {
            return HttpMethod.POST.toString();
        }
    }
    
    private static class HttpPostWithByteBodyAction implements HttpAction
    {
        private final byte[] m_byteBody;
        private final int m_offset;
        private final int m_length;

        HttpPostWithByteBodyAction(byte[] byteBody, int offset, int length) 
        {
            m_byteBody = byteBody;
            m_offset = offset;
            m_length = length;
        }

        public void perform(HttpRetryClient client) throws IOException
        {
            client.getHttpClient().post(m_byteBody, m_offset, m_length);
        }

        public String getName()
        {
            return HttpMethod.POST.toString();
        }
    }

    private static class HttpPostWithStringBodyAction implements HttpAction
    {
        private final String m_body;

        HttpPostWithStringBodyAction(String body) 
        {
            m_body = body;
        }

        public void perform(HttpRetryClient client) throws IOException
        {
            client.getHttpClient().post(m_body);
        }

        public String getName()
        {
            return HttpMethod.POST.toString();
        }
    }

    /**
     * Supplies the client that every action and the inherited HttpClientWrapper calls work on.
     */
    @Override
    protected GenericHttpClient getHttpClient()
    {
        return m_delegate;
    }

}
