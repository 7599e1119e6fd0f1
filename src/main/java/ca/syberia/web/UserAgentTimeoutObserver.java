/*
 * Partial UserActivityObserver that accepts touches only from requests whose User-Agent matches a
 * configured filter; subclasses supply touch and timeout.
 */
package ca.syberia.web;

import ca.syberia.util.Log;

import javax.servlet.http.HttpServletRequest;

public abstract class UserAgentTimeoutObserver
    implements UserActivityObserver
{
    private final String m_userAgentFilter;

	protected UserAgentTimeoutObserver(String userAgent)
	{
	   m_userAgentFilter = userAgent;
	}

    @Override
    public boolean doTouch(HttpServletRequest req)
    {
        String userAgent = (req==null) ? null : BrowserUtilities.getUserAgent(req);
        if(Log.isDebug())
            Log.debug(this,1,"Doing a touch - User-Agent: " + userAgent);
        return doTouch(userAgent);
    }

    private boolean doTouch(String userAgent)
    {
        boolean doTouch;
        // A null filter accepts all; a Taurus filter needs a Taurus agent; otherwise a substring
        // match decides, and a missing agent, as from touch() without a request, is accepted.
        if(m_userAgentFilter == null)
            doTouch = true;
        else if(BrowserUtilities.isTaurusBrowser(m_userAgentFilter))
            doTouch = userAgent != null && BrowserUtilities.isTaurusBrowser(userAgent);
        else
            doTouch = userAgent == null || userAgent.indexOf(m_userAgentFilter) > -1;
        return doTouch;
    }
}
