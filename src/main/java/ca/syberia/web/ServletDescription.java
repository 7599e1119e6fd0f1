/*
 * Holds a servlet's name, context and class as three mutable strings with getters and setters,
 * without any validation.
 */
package ca.syberia.web;

public class ServletDescription
{
    private String m_servletName;
    private String m_servletContext;
    private String m_servletClass;

    /**
     * Parameters come in the order name, context, class, unlike the field order.
     */
    public ServletDescription(String name,String context,String clazz)
    {
        m_servletName = name;
        m_servletClass = clazz;
        m_servletContext = context;
    }

    public String getServletName()
    {
        return m_servletName;
    }

    public void setServeletName(String name)
    {
        m_servletName = name;
    }

    public String getServletClass()
    {
        return m_servletClass;
    }

    public void setServletClass(String clazz)
    {
        m_servletClass = clazz;
    }

    public String getServletContext()
    {
        return m_servletContext;
    }

    public void setServletContext(String context)
    {
        m_servletContext = context;
    }
}
