/*
 * Wraps a GenericHttpClient to exchange RDF models over HTTP. Outgoing models are serialized by a
 * writer chosen from the configured type, and response bodies are parsed by a reader chosen from
 * the response Content-Type; both resolve against an optional base. The parsed response model is
 * cached in m_rdf, and every request method and end() clear that cache, so getResponseRdf parses
 * each response at most once. Construction sets the Content-Type header through setType and,
 * unless a subclass opts out, an Accept header listing the three accepted media types.
 */
package ca.syberia.web;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.RdfReaderWriterFactory;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class RdfHttpClientImpl
    extends HttpClientWrapper
    implements RdfHttpClient
{
    // Members
    public static final String ACCEPTED_TYPES = PredefinedTokens.MEDIA_TYPE_BRDF.toString()
            + ',' + PredefinedTokens.MEDIA_TYPE_TURTLE.toString()
            + ',' + PredefinedTokens.MEDIA_TYPE_BRDF_BLOCK.toString();
    /**
     * Base passed to the RDF reader and writer for resolving references; may be null and can be
     * replaced through setBase between requests.
     */
    private String m_base;
    /**
     * Selects the writer in post(RdfModelReadOnly) and is also sent as the Content-Type request
     * header; null is allowed.
     */
    private String m_type;
    /**
     * Model parsed lazily from the current response; null means it has not been read yet or a new
     * request has started.
     */
    private RdfModel m_rdf;
    private final GenericHttpClient m_delegate;

    // Constructors
    public RdfHttpClientImpl(GenericHttpClient delegate)
    {
        // Defaults to TYPE_BRDF with no base.
        this(delegate, TYPE_BRDF,null);
    }

    public RdfHttpClientImpl(GenericHttpClient delegate, String type)
    {
        this(delegate, type,null);
    }

    public RdfHttpClientImpl(GenericHttpClient delegate, String type, String base)
    {
        this(delegate,type,base,true);
    }

    // Used by sub-classes of this one that don't want to set an Accept header
    RdfHttpClientImpl(GenericHttpClient delegate, String type, String base, boolean acceptHeader)
    {
        m_delegate = checkNullDelegate(delegate);
        m_base = base;
        // An invalid type makes construction fail with IllegalArgumentException from setType.
        setType(type);
        if(acceptHeader)
        {
            setRequestHeader("Accept",ACCEPTED_TYPES);
        }
    }

    // Implements RdfHttpClient
    @Override
    public void setBase(String base)
    {
        m_base = base;
    }

    @Override
    public void get()
        throws IOException
    {
        clearResponse();
        super.get();
    }

    @Override
    public void get(ProgressMonitor monitor)
        throws IOException
    {
        clearResponse();
        super.get(monitor);
    }

    @Override
    public void post()
        throws IOException
    {
        clearResponse();
        super.post();
    }

    private void clearResponse()
    {
        m_rdf = null;
    }

    @Override
    public boolean isResultOK()
    {
        // Both conditions must hold, so a successful status carrying an HTML body still counts as
        // not OK.
        return super.isResultOK() && isContentTypeRdf();
    }

    @Override
    public boolean hasContent()
    {
        return getContentLength() > 0;
    }

    @Override
    public void post(RdfModelReadOnly rdf)
        throws IOException
    {
        clearResponse();
        // The whole model is serialized into one byte array before anything is sent.
        RdfWriter writer = RdfReaderWriterFactory.getWriter(m_type);
        byte[] content = writer.write(rdf,m_base);
        super.post(content,0,content.length);
    }

    @Override
    public void setType(String type)
    {
        // Null passes the check; any non-null type the factory doesn't recognize as RDF, such as
        // "text/html", is rejected before the header is changed.
        if(type != null && ! RdfReaderWriterFactory.isRdfContentType(type))
            throw new IllegalArgumentException(type);
        m_type = type;
        this.setRequestHeader("Content-Type", type);
    }

    @Override
    public RdfModel getResponseRdf()
        throws IOException
    {
        // Later calls for the same response return the cached model without reading the stream
        // again.
        if(m_rdf == null)
        {
            // The charset parameter is dropped first, so "text/turtle; charset=UTF-8" is looked up
            // as "text/turtle".
            RdfReader reader = RdfReaderWriterFactory.getReader(getContentTypeWithoutCharset());
            if(reader == null)
                throw new IOException("Could not read RDF from response ["+getContentTypeWithoutCharset()+"]:"+
                                      Log.makeSingleLineMessage(getResponseBodyAsString()));
            InputStream stream = null;
            try
            {
                stream = getResponseBodyAsStream();
                m_rdf = reader.read(stream,m_base);
            }
            catch(EOFException e)
            {
                // A truncated body shows up as EOFException from the reader and is reported with
                // the request URL.
                throw new IOException("Incomplete RDF Document from " + super.getUrl());
            }
            finally
            {
                // The body stream is closed whether parsing succeeded or threw.
                if(stream != null) stream.close();
            }
        }
        return m_rdf;
    }

    private String getContentTypeWithoutCharset()
    {
        return HtmlUtilities.chopAfterFirstSemiColon(super.getContentType());
    }

    private boolean isContentTypeRdf()
    {
        String ct = getContentTypeWithoutCharset();
        // A reply with no Content-Type and zero length is treated as RDF, so an empty successful
        // response still passes isResultOK.
        return RdfReaderWriterFactory.isRdfContentType(ct) || (ct==null && getContentLength()==0);
    }

    @Override
    public void end()
        throws IOException
    {
        super.end();
        clearResponse();
    }

    @Override
    public void post(byte[] body, int offset, int length)
        throws IOException
    {
        clearResponse();
        super.post(body,offset,length);
    }

    @Override
    public void post(String body)
        throws IOException
    {
        clearResponse();
        super.post(body);
    }

    @Override
    public DataBuffer getDataBufferReceived()
    {
        // No received data buffer is exposed; callers always get null here.
        return null;
    }

    // Extends HttpClientWrapper
    @Override
    protected GenericHttpClient getHttpClient()
    {
        return m_delegate;
    }

    /**
     * Same behaviour as the outer class but no Accept header is set at construction.
     */
    public static class NoAcceptHeaderRdfHttpClient
            extends RdfHttpClientImpl
    {
        public NoAcceptHeaderRdfHttpClient(GenericHttpClient delegate, String type, String base)
        {
            super(delegate, type, base, false);
        }
    }
}
