package ca.syberia.web;

public class ServletDescription
{
    private String m_serveletName;
    private String m_servletContext;
    private String m_servletClass;

    public ServletDescription(String name,String context,String clazz)
    {
        m_serveletName = name;
        m_servletClass = clazz;
        m_servletContext = context;
    }

    public String getServletName()
    {
        return m_serveletName;
    }

    public void setServeletName(String name)
    {
        m_serveletName = name;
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
