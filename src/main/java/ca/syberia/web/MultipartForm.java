/*
 * Parses a servlet request once, at construction, with Commons FileUpload: form fields are
 * collected into string arrays by name, and a file part becomes the upload content. A request that
 * is not multipart gives an empty parameter map and no content, so the content getters then throw
 * FileUploadException. File content is read on first use and cached, first as bytes and then as an
 * ISO-8859-1 string built from those bytes. Given a monitor id, upload progress goes to a
 * ProgressMonitor stored in the session under that id.
 */
package ca.syberia.web;

import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MultipartForm
{
    /**
     * Null means no size limit; any negative maxSize gives null.
     */
    private final Long m_maxSize;
    /**
     * Null means the 10240-byte threshold used in process. Any memorySize of zero or less gives
     * null.
     */
    private final Integer m_memoryMax;
    private final String m_tempRepository;
    private final String m_monitorId;
    
    private String m_stringContent;
    private FileItem m_contentItem;
    private byte[] m_content;
    private Map<String, String[]> m_parameterMap;

    public MultipartForm(HttpServletRequest request) throws FileUploadException
    {
        this(request, -1, -1, null, null);
    }
    
    public MultipartForm(HttpServletRequest request, long maxSize) throws FileUploadException
    {
        this(request, maxSize, -1, null, null);
    }

    public MultipartForm(HttpServletRequest request, long maxSize, int memorySize, String tempRepository) 
        throws FileUploadException
    {
        this(request, maxSize, memorySize, tempRepository, null);
    }
    
    public MultipartForm(HttpServletRequest request, long maxSize, int memorySize, String tempRepository, String monitorId) 
        throws FileUploadException
    {
        if (maxSize < 0) 
        {
            m_maxSize = null;
        } 
        else 
        {
            m_maxSize = new Long(maxSize);
        }

        if (memorySize > 0) 
        {
            m_memoryMax = new Integer(memorySize);
        } 
        else
        {
            m_memoryMax = null;
        }

        m_tempRepository = tempRepository;
        m_monitorId = monitorId;

        // Parsing happens here, so a parse failure, such as exceeding the size limit, propagates
        // and no object is created.
        process(request);
    }

    protected String getTempRepository() 
    {
        return m_tempRepository;
    }

    public static boolean isMultipartForm(HttpServletRequest request) 
    {
        return ServletFileUpload.isMultipartContent(request);
    }

    public String getStringContent() throws FileUploadException
    {
        // Cached after the first call. ISO-8859-1 maps each byte to one char, so every byte value
        // survives the conversion.
        if(m_stringContent == null)
        {
            try
            {
                // Create a new string from an ISO-8859-1 encoded byte array, let's hope it doesn't get mangled
                m_stringContent = new String(getFileContentAsBytes(), "ISO-8859-1"); 
            }
            catch (UnsupportedEncodingException e)
            {
                throw new FileUploadException("Cannot convert upload to string" + e);            
            }
        }
        return m_stringContent;
    }
    
    public InputStream getFileContentAsStream() throws IOException, FileUploadException
    {
        // Each call opens a new stream from the item, independent of the cached bytes.
        return getContentItem().getInputStream();
    }
    
    public byte[] getFileContentAsBytes() throws FileUploadException
    {
        if(m_content == null)
        {
            // Read once, and the same array is returned on later calls.
            m_content = getContentItem().get();
        }
        return m_content;
    }
    
    private FileItem getContentItem() throws FileUploadException
    {
        if (m_contentItem == null)
        {
            // Reached when the request had no file part or was not multipart.
            throw new FileUploadException("Could not find the upload File in the request");
        }
        
        return m_contentItem;
    }

    public Map<String, String[]> getParameterMap()
    {
        return m_parameterMap;
    }
    
    public String getParameter(String name)
    {
        // mapItem stores only String[] values, so the first value is returned. An unknown name
        // gives null through the cast.
        Object value = m_parameterMap.get(name);
        if(value instanceof String[])
        {
            return ((String[])value)[0];
        }
        return (String)value;
    }

    public String[] getParameterValues(String name)
    {
        Object result = m_parameterMap.get(name);
        // Null passes through for an unknown name. The single-String branch wraps a bare value in
        // a one-element array.
        if(result instanceof String[] || result == null)
        {
            return (String[])result;
        }
        
        return new String[]{(String)result};
    }

    private void process(HttpServletRequest req) throws FileUploadException 
    {
        boolean isMultipart = isMultipartForm(req);

        // Created even for non-multipart requests, so the parameter getters return null instead of
        // failing.
        m_parameterMap = new HashMap<String, String[]>();
        if (isMultipart) 
        {
            // Create a factory for disk-based file items
            DiskFileItemFactory factory = new DiskFileItemFactory((m_memoryMax == null ? 10240 : m_memoryMax.intValue()),
                                                                  (getTempRepository() == null ? null : new File(getTempRepository())));

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);
            if (m_monitorId != null)
            {
                ProgressMonitor monitor = new ProgressMonitor("FileUpload");
                // Stored in the session before parsing, so another request in the same session can
                // read progress while the upload runs.
                req.getSession().setAttribute(m_monitorId, monitor);
                upload.setProgressListener(new FileUploadListener(monitor));
            }
            if(m_maxSize != null)
            {
                // A larger request makes parseRequest throw a FileUploadException.
                upload.setSizeMax(m_maxSize);
            }
            List<FileItem> items = upload.parseRequest(req);
            
            for (FileItem item : items)
            {
                // process submitted field item
                if(item.isFormField())
                {
                    mapItem(item);
                }
                else
                {
                    // Only one file item is kept; with several file parts, the last one replaces
                    // the earlier ones.
                    m_contentItem = item;
                }
            }
        }
    }

    private void mapItem(FileItem item)
    {
        String fieldName = item.getFieldName();
        Object strings = m_parameterMap.get(fieldName);
        if(strings != null)
        {
            // Realloc a new array
            String[] newStrings;
            if(strings instanceof String)
            {
                newStrings = new String[2];
            }
            else
            {
                newStrings = new String[((String[])strings).length+1];
            }
            
            // Example: with "a" already stored and "b" arriving, a two-slot array gets "a" copied
            // in and "b" placed last, giving ["a", "b"].
            System.arraycopy(strings, 0, newStrings, 0, newStrings.length-1);
            newStrings[newStrings.length-1] = item.getString();
            m_parameterMap.put(fieldName, newStrings);
        }
        else
        {
            m_parameterMap.put(fieldName, new String[]{item.getString()});
        }
    }
    
    public static class FileUploadListener implements ProgressListener
    {
        private final ProgressMonitor m_monitor;
        /**
         * -1 means no update has arrived yet, so the first update sets the total.
         */
        private long m_bytesRead = -1;
        
        public FileUploadListener(ProgressMonitor monitor)
        {
            m_monitor = monitor;
        }
        
        public void update(long bytesRead, long contentLength, int item)
        {
            if(m_bytesRead == -1)
            {
                m_bytesRead = 0;
                // The request's total length, cast to int, becomes the number of increments.
                m_monitor.setNumIncrements((int)contentLength);
            }
            
            // Adds only the bytes read since the last update: updates at 4096 and then 8192 add
            // 4096 each time.
            m_monitor.increment(this, (int)(bytesRead-m_bytesRead), false);
            
            m_bytesRead = bytesRead;
        }
        
    }
}
