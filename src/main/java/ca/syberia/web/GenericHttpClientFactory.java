/*
 * Makes a client for a URL string; unparseable URLs throw.
 */
package ca.syberia.web;

import java.net.MalformedURLException;

public interface GenericHttpClientFactory
{
    GenericHttpClient create(String url)
        throws MalformedURLException;
}
