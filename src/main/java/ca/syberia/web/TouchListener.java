/*
 * Callback that UITimeoutTimer invokes each time it accepts a touch.
 */
package ca.syberia.web;

public interface TouchListener {
	public void touch();

}
