package ca.syberia.web;

/**
 * Name, context and class name of one resource passed to ServletApp.startServer; values are stored
 * as given, without checks.
 */
public class WebResourceDescription {
	private String m_name;
	private String m_context;
	private String m_class;
	/**
	 * The argument order is name, context, then class name.
	 */
	public WebResourceDescription( String name, String context, String className) {
		m_name = name;
		m_class = className;
		m_context = context;
	}

	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		m_name = name;
	}
	/**
	 * @return Returns the resource class name.
	 */
	public String getResourceClass() {
		return m_class;
	}
	/**
	 * @param resourceClass The resource class name to set.
	 */
	public void setResourceClass(String resourceClass) {
		m_class = resourceClass;
	}
	/**
	 * @return Returns the context.
	 */
	public String getContext() {
		return m_context;
	}
	/**
	 * @param context The context to set.
	 */
	public void setContext(String context) {
		m_context = context;
	}
}
