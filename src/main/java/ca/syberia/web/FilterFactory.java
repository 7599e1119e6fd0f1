/*
 * Describes the filters a servlet server should install, one description per filter.
 */
package ca.syberia.web;

public interface FilterFactory {
  public WebResourceDescription[] getFilters();
}
