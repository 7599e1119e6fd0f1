/*
 * Supplies a MenuFactory and the initial page name for the web layer.
 */
package ca.syberia.web;

public interface WebUtilLocator {

    MenuFactory getMenuFactory();
    public String getInitialPage();

}
