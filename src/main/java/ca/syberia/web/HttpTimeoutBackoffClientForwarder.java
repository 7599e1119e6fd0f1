/*
 * Forwards every GET, POST and end() call to a delegate client. When one of them throws an
 * IOException that the given RetryDecision accepts, it doubles the socket timeout and then
 * rethrows the same exception. Retrying is left to the caller. The larger timeout stays in effect
 * for later calls, so each accepted failure doubles it again, for example 10 s, then 20 s, then 40
 * s.
 */
package ca.syberia.web;

import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;

public class HttpTimeoutBackoffClientForwarder extends HttpClientWrapper
{
    private final GenericHttpClient m_delegate;
    private final HttpRetryClient.RetryDecision m_retryCheck;
    /**
     * Factor applied to the current socket timeout on each accepted failure.
     */
    static final int BACKOFF_MULTIPLE = 2;
    
    public HttpTimeoutBackoffClientForwarder(
        GenericHttpClient delegate,
        HttpRetryClient.RetryDecision retryCheck)
    {
        m_delegate = checkNullDelegate(delegate);
        m_retryCheck = retryCheck;
    }
    
    /**
     * Only the timeout changes here. Every caller rethrows the exception unchanged, so no failure
     * is ever hidden.
     */
    private void maybeBackoff(IOException ex)
    {
        if(m_retryCheck.keepRetrying(ex))
        {
            setSocketTimeout(getSocketTimeout() * BACKOFF_MULTIPLE);
        }
    }

    @Override
    public void end() throws IOException
    {
        // end() is covered as well, because closing a connection can also fail with a timeout.
        try
        {
            super.end();
        }
        catch(IOException ex)
        {
            maybeBackoff(ex);
            
            throw ex;
        }
    }

    @Override
    public void get() throws IOException
    {
        try
        {
            super.get();
        }
        catch(IOException ex)
        {
            maybeBackoff(ex);
            
            throw ex;
        }
    }

    @Override
    public void get(ProgressMonitor monitor) throws IOException
    {
        try
        {
            super.get(monitor);
        }
        catch(IOException ex)
        {
            maybeBackoff(ex);
            
            throw ex;
        }
    }

    @Override
    public void post() throws IOException
    {
        try
        {
            super.post();
        }
        catch(IOException ex)
        {
            maybeBackoff(ex);
            
            throw ex;
        }
    }

    @Override
    public void post(byte[] body, int offset, int length) throws IOException
    {
        try
        {
            super.post(body, offset, length);
        }
        catch(IOException ex)
        {
            maybeBackoff(ex);
            
            throw ex;
        }
    }

    @Override
    public void post(String body) throws IOException
    {
        try
        {
            super.post(body);
        }
        catch(IOException ex)
        {
            maybeBackoff(ex);
            
            throw ex;
        }
    }

    @Override
    protected GenericHttpClient getHttpClient()
    {
        return m_delegate;
    }
    
}
