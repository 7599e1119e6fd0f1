/*
 * Supplies no filters, so a server started with it installs none.
 */
package ca.syberia.web;

public class EmptyFilterFactory implements FilterFactory {
  public WebResourceDescription[] getFilters() {
    return new WebResourceDescription[0];
  }
}
