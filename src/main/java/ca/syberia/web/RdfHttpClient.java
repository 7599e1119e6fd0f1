/*
 * Extends the generic HTTP client contract with RDF support: posting an RdfModelReadOnly, picking
 * a media type through setType, setting a base, and reading the response as an RdfModel, along
 * with status and body accessors. The TYPE_ constants take their media-type strings from
 * PredefinedTokens.
 */
package ca.syberia.web;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;

import java.io.IOException;

public interface RdfHttpClient extends GenericHttpClient
{

    static final String TYPE_BRDF = PredefinedTokens.MEDIA_TYPE_BRDF.getString();
    static final String TYPE_BRDF_BLOCK = PredefinedTokens.MEDIA_TYPE_BRDF_BLOCK.getString();
    static final String TYPE_TURTLE = PredefinedTokens.MEDIA_TYPE_TURTLE.getString();
    static final String TYPE_RDF_XML = PredefinedTokens.MEDIA_TYPE_RDF_XML.getString();
    
    public abstract void setUseHTTPOneDotZero();

    public abstract boolean isResultOK();

    public abstract int getResponseCode();

    public abstract String getResponseMessage();

    /**
     * Gets the response body.
     * @return the HTTP response body if available.
     */
    public abstract String getResponseBodyAsString();

    public abstract boolean hasContent();

    public abstract void post(RdfModelReadOnly theContent) throws IOException;

    public abstract void setType(String type);
    public abstract RdfModel getResponseRdf() throws IOException;

    public abstract void setBase(String theBase);

}
