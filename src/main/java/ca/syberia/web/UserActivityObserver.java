/*
 * Callback contract for UserActivityMonitor: request filter, activity notice and timeout
 * acceptance.
 */
package ca.syberia.web;

import javax.servlet.http.HttpServletRequest;

public interface UserActivityObserver
{
    public boolean doTouch(HttpServletRequest req);
    public void touch();
    public boolean timeout();
}
