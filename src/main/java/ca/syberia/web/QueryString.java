/*
 * Builds a URL query string step by step: each term is URL-encoded as UTF-8 and appended, with "?"
 * before the first term and "&" before later ones. A term with a null or empty key is dropped. A
 * null value writes the bare key, and an empty value writes "key=". getQueryValue works in the
 * other direction, returning the still-encoded value of the first matching key in a full URL.
 */
package ca.syberia.web;

import ca.syberia.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class QueryString 
{
    private static final String UTF_8 = "utf-8";
    private static final String KEY_VALUE_SEPARATOR = "=";
    private static final String QUERY_SEPARATOR = "&";
    private static final String QUERY_START = "?";

    /**
     * Holds the text including the leading "?", for example "?a=1&b=x+y".
     */
    private final StringBuffer m_query;

    public QueryString()
    {
        m_query = new StringBuffer();
    }
    
    public QueryString(String key)
    {
        this();
        addTerm(key);
    }

    public QueryString(String key, String value)
    {
        this();
        add(key, value);
    }

    public QueryString(QueryString query)
    {
        // Copies the other query's text, so later additions to either do not affect the other.
        m_query = new StringBuffer(query.toString());
    }

    public QueryString addTerm(String key)
    {
        // Writes the key alone, as in "?flag".
        add(key, null);
        
        return this;
    }
    public QueryString addTerm(String key, String value)
    {
        // A null value skips the term entirely, unlike addTerm(key), which writes the bare key.
        if(value != null)
        {
            add(key, value);
        }
        
        return this;
    }

    public QueryString addTerm(String key, boolean value)
    {
        add(key, Boolean.toString(value));
        
        return this;
    }
    
    public QueryString addTerm(String key, int value)
    {
        add(key, Integer.toString(value));
        
        return this;
    }

    public QueryString addTerm(String key, double value)
    {
        add(key, Double.toString(value));
        
        return this;
    }
    
    public QueryString addTerm(String key, long value)
    {
        add(key, Long.toString(value));
        
        return this;
    }

    public String toString()
    {
        return(m_query.toString());
    }

    /**
     * @deprecated name is incorrect; returns toString().
     */
    @Deprecated
    public String toGetString()
    {
        return toString();
    }
    
    public String toUnprefixedString()
    {
        final String string = m_query.toString();
        // Drops the leading "?", so "?a=1" becomes "a=1", and an empty query gives "".
        return StringHelper.isEmpty(string)?"":string.substring(1);
    }
    
    private void add(String key, final String value)
    {
        if((key == null) || (key.length() == 0))
        {
            // do nothing
            return;
        }
        
        if(m_query.length() == 0)
        {
            m_query.append(QUERY_START);
        }
        else
        {
            m_query.append(QUERY_SEPARATOR);
        }
     
        try
        {
            // URLEncoder uses form encoding, so a space becomes "+".
            m_query.append(URLEncoder.encode(key, UTF_8));
            
            if(value != null)
            {
                m_query.append(KEY_VALUE_SEPARATOR);
                if(value.length() != 0)
                {
                    m_query.append(URLEncoder.encode(value, UTF_8)); 
                }
            }
        }
        catch(UnsupportedEncodingException e)
        {
            // flow through
        }
    }

    public static String getQueryValue(String fullUrl, String key)
    {
        try
        {
            URL url = new URL(fullUrl);
            String query = url.getQuery();
            if(query == null)
            {
                return null;
            }
            
            String[] keyValues = query.split(QUERY_SEPARATOR);
            for(String keyValue : keyValues)
            {
                // Matching on "key=" keeps "ab=1" from matching key "a". A bare "key" with no "="
                // is not found. The key is compared unencoded, and the value is returned without
                // decoding.
                if(keyValue.startsWith(key + KEY_VALUE_SEPARATOR))
                {
                    // A limit of 2 keeps any further "=" inside the value, so "k=a=b" gives "a=b".
                    String[] parts = keyValue.split(KEY_VALUE_SEPARATOR, 2);
                    // "key=" has an empty value
                    return parts.length > 1 ? parts[1] : "";
                }
            }
            
            return null;
        }
        catch(MalformedURLException e)
        {
            // A malformed URL gives null, the same as a missing key or missing query.
            return null;
        }
    }
}
