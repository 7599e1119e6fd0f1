/*
 * Builds a menu as a string-to-string map for a named node, which may differ depending on whether
 * the user is authenticated.
 */
package ca.syberia.web;

import java.util.Map;

public interface MenuFactory
{
    public static final String PAGE_TITLE_TAG = "pageTitle";

    public Map<String, String>getMenu(String nodeName, boolean isAuthenticated);
}
