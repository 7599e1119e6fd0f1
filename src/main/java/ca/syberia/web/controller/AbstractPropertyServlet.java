package ca.syberia.web.controller;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A simple automatic controller for property based operations.
 * 
 */
public abstract class AbstractPropertyServlet extends HttpServlet
{
	/**
	 * Joined with the capitalised name before '[' to form the setter, e.g. "items[2]" gives
	 * setItems with index 2.
	 */
	private static final String SET_PROPERTY_METHOD = "set";
	private static final String ARRAY_PREFIX = "[";
	private static final String ARRAY_SUFFIX = "]";
	/**
	 * Bean parameters take the form "!{cart.quantity}": getBeanName gives "cart" and
	 * getMethodOrPropertyName gives "quantity".
	 */
	private static final String BEAN_PARAMETER_PREFIX = "!{";
	private static final String BEAN_PARAMETER_SUFFIX = "}";
	private static final String BEAN_METHOD_SEPARATOR = ".";

    /* Maximum upload size in bytes */
    protected static final long MAX_FILE_SIZE = 100
            * 1024
            * 1024;           

	
	public AbstractPropertyServlet()
    {
        super();
    }

	
	/**
	 * Invoke action/event method.
	 *
	 * @param actionMethodName the name of the action method (no parameters)
	 * @throws ControllerException if the action could not be invoked
	 */
	protected void invokeAction(Object bean, String actionMethodName) throws ControllerException
	{
		Method actionMethod = null;
		try
		{
			// Null parameter types make the lookup find a public method with no parameters.
			actionMethod = getMethod(bean, actionMethodName, null);
		}
		catch (Exception e)
		{
			throw new ControllerException("No method '" + actionMethodName + "' found.", e);
		}
		
		try
		{	
			// An exception thrown inside the action arrives wrapped in InvocationTargetException
			// and is passed on as the cause of the ControllerException.
			actionMethod.invoke(bean, (Object[])null);
		}
		catch (Exception e)
		{
			throw new ControllerException("Method '" + actionMethodName + "' caused an error.", e);
		}
	}
    
    
    
    /**
     * Invoke method and return String.
     * If the method fails to invoke then a second attempt is made to invoke the same method name but
     * with an HttpServletRequest object as the parameter.
     *
     * @param actionMethodName the name of the action method
     * @param arguments the method arguments
     * @param request the http request to be passed into the fallback method
     * @return the String
     * @throws ControllerException if the action could not be invoked
     */
    protected String invokeActionMethod(Object bean, String actionMethodName, String[] arguments, HttpServletRequest request) throws ControllerException
    {
        Method actionMethod = null;
        Object[] parameters = arguments;
        try
        {
            Class<?>[] argumentClasses = null;
            
            // First try normal method
            if (arguments != null && arguments.length > 0)
            {
                argumentClasses = new Class[arguments.length];
                for (int i = 0; i < arguments.length; i++)
                {
                    // Lookup uses the runtime class of each argument, so the declared parameter
                    // types must match exactly. A null element throws here, and the request
                    // fallback below is tried instead.
                    argumentClasses[i] = arguments[i].getClass();
                }
            }    
            actionMethod = getMethod(bean, actionMethodName, argumentClasses);
            parameters = arguments;
        }
        catch (Exception e)
        {
            // Any failure of the first lookup lands here, including one from an overridden
            // getMethod.
            try
            {
                // Next try the same method name but with a request parameter
                actionMethod = getMethod(bean, actionMethodName, new Class<?>[] { HttpServletRequest.class });
                parameters = new Object[] { request };
            }
            catch (Exception ee)
            {
                throw new ControllerException("No method '" + actionMethodName + "' found.", ee);
            }
        }
            
        try
        {
            String result = null;
            
            //Return a value only if the method returns a String
            Class<?> klass = actionMethod.getReturnType();
            // Return values of any other type are discarded and null is returned.
            if (klass != null && klass.equals(String.class))
            {
                result = (String)actionMethod.invoke(bean, parameters);    
            }
            else
            {
                actionMethod.invoke(bean, parameters);
            }
            return result;
        }
        catch (Exception e)
        {
            throw new ControllerException("Method '" + actionMethodName + "' caused an error.", e);
        }
        
    }
	
	
	
	/**
	 * Any inheriting class may override this method to change how the
	 * method is looked up.
	 * 
	 * @param bean the object on which to invoke the method
	 * @param actionMethodName the name of the method
	 * @param argumentClasses the parameter types
	 * @return the method object
	 * 
	 * @throws SecurityException if security is violated
	 * @throws NoSuchMethodException if the method does not exists
	 */
	protected Method getMethod(Object bean, String actionMethodName, Class<?>[] argumentClasses) throws SecurityException, NoSuchMethodException
	{
		// Class.getMethod finds public methods only, including inherited ones, and needs an exact
		// parameter type match.
		return bean.getClass().getMethod(actionMethodName, argumentClasses);
	}
	
	
	private void setArrayProperty(Object bean, String propertyName, String value) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		int start = propertyName.indexOf(ARRAY_PREFIX);
		if (start == -1) throw new IllegalArgumentException("Not an array property: " + propertyName);
		// The index lies between '[' and the last character, which setProperty has already checked
		// is ']'. A non-numeric index throws NumberFormatException.
		int index = Integer.parseInt(propertyName.substring(start + 1, propertyName.length() - 1));
		String methodName = SET_PROPERTY_METHOD + 
				propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1, start);
		
		Object[] parameters = new Object[] { new Integer(index), value };
		Class<?>[] argumentClasses = new Class[] { int.class, String.class };
		Method theMethod = null;
		// Setter overloads are tried in the order (int, String), (int, int), (int, long). The
		// value is parsed before each later lookup, so a value that is not a valid int ends the
		// search with NumberFormatException.
		try
		{
			theMethod = bean.getClass().getMethod(methodName, argumentClasses);			
		}
		catch (NoSuchMethodException e)
		{
			parameters = new Object[] { new Integer(index), new Integer(value) };
			argumentClasses = new Class[] { int.class, int.class };
			try
			{
				theMethod = bean.getClass().getMethod(methodName, argumentClasses);
			}
			catch (NoSuchMethodException ee)
			{
				parameters = new Object[] { new Integer(index), new Long(value) };
				argumentClasses = new Class[] { int.class, long.class };
				theMethod = bean.getClass().getMethod(methodName, argumentClasses);
			}			
		}
		theMethod.invoke(bean, parameters);
	}
	
	
	private void setProperty(Object bean, String propertyName, String value) throws IllegalArgumentException, 
		IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, IntrospectionException
	{
		if (propertyName.endsWith(ARRAY_SUFFIX))
		{
			setArrayProperty(bean, propertyName, value);
		}
		else
		{
			// This constructor needs both a getter and a setter following JavaBeans naming,
			// otherwise it throws IntrospectionException.
			PropertyDescriptor propertyDescriptor = new PropertyDescriptor(propertyName, bean.getClass());
			Method writeMethod = propertyDescriptor.getWriteMethod();
			
			Object[] parameters = null;
			Class<?>[] parameterTypes = writeMethod.getParameterTypes();
			// Only the first parameter type is inspected, and types are compared by name. decode
			// accepts hex and octal, so "0x1F" gives 31 and "010" gives 8. Boolean.valueOf gives
			// false for anything but "true", ignoring case.
			if (parameterTypes[0].getName().equals(String.class.getName()))
			{
				parameters = new Object[] { value };
			}
			else if (parameterTypes[0].getName().equals(String[].class.getName()))
			{
				parameters = new Object[] { new String[]{value} };
			}
			else if (parameterTypes[0].getName().equals(NmxField.class.getName()))
			{
				// A value starting with "http:" is loaded as a resource, and anything else is
				// loaded as a literal.
				parameters = new Object[] { (value.startsWith("http:") ? 
						NmxFieldFactory.loadResource(value) : NmxFieldFactory.loadLiteral(value))} ;
			}
			else if (parameterTypes[0].getName().equals(int.class.getName()))
			{
				parameters = new Object[] { Integer.decode(value) };
			}
			else if (parameterTypes[0].getName().equals(long.class.getName()))
			{
				parameters = new Object[] { Long.decode(value) };
			}
			else if (parameterTypes[0].getName().equals(boolean.class.getName()))
			{
				parameters = new Object[] { Boolean.valueOf(value) };
			}
			else if (parameterTypes[0].getName().equals(float.class.getName()))
			{
				parameters = new Object[] { Float.valueOf(value) };
			}
			else if (parameterTypes[0].getName().equals(double.class.getName()))
			{
				parameters = new Object[] { Double.valueOf(value) };
			}
			else
			{
				throw new IllegalArgumentException("Property parameter type not supported: " + 
					parameterTypes[0].getName());
			}
			
			writeMethod.invoke(bean, parameters);
		}
	}
    
    
    
    private void setProperty(Object bean, String propertyName, String[] values) throws IntrospectionException, 
    IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {

        PropertyDescriptor propertyDescriptor = new PropertyDescriptor(propertyName, bean.getClass());
        Method writeMethod = propertyDescriptor.getWriteMethod();
        //Check it's actually a write property to apply
        if (writeMethod != null)
        {
            // The whole array is passed as the single argument, so the setter must take String[].
            Object[] parameters = { values };
            writeMethod.invoke(bean, parameters);
        }
       
    }
	
	
	/**
	 * Apply a property to the bean.
	 * 
	 * @param bean the object to apply the property to
	 * @param parameterName the name of the parameter
	 * @param parameterValue the value to apply
	 * @throws ControllerException
	 */	
	protected void applyProperty(Object bean, String parameterName, String[] parameterValue) throws ControllerException
	{		
		try
		{	
            // More than one value goes to the array setter, and a single value is trimmed first.
            // An empty array, or a name without '.', which yields a null property name, fails and
            // is reported as ControllerException.
            if (parameterValue.length > 1)
            {
                setProperty(bean, getMethodOrPropertyName(parameterName), parameterValue);
            }
            else
            {
                setProperty(bean, getMethodOrPropertyName(parameterName), parameterValue[0].trim()); 
            }
			
		}
		catch (Exception e)
		{
			throw new ControllerException("Could not apply property '" + parameterName + "'", e);
		}
	}
	

	/**
	 * Gets the property/method name.
	 * 
	 * @param parameterName the full parameter name
	 * @return the property/method name
	 */
	protected String getMethodOrPropertyName(String parameterName)
	{
		int startOfMethodName = parameterName.indexOf(BEAN_METHOD_SEPARATOR);
		if (startOfMethodName != -1)
		{
			// Drops the last character, expected to be "}". The first '.' is used, so "!{a.b.c}"
			// gives "b.c".
			return parameterName.substring(startOfMethodName + 1, parameterName.length() - 1);
		}
		return null;
	}
	
	
	protected boolean isBeanParameter(String parameterName)
	{
		return parameterName.startsWith(BEAN_PARAMETER_PREFIX) && parameterName.endsWith(BEAN_PARAMETER_SUFFIX);
	}
	
	
	protected String getBeanName(String parameterName)
	{
		int startOfMethodName = parameterName.indexOf(BEAN_METHOD_SEPARATOR);
		if (startOfMethodName != -1)
		{
			// Skips the two-character "!{" prefix.
			return parameterName.substring(2, startOfMethodName);
		}
		return null;
	}
	

	protected Object getBean(HttpSession session, String parameterName)
	{
		// A session attribute takes precedence over a servlet context attribute of the same name.
		Object bean = session.getAttribute(getBeanName(parameterName));
		if(bean == null)
		{
			bean = session.getServletContext().getAttribute(getBeanName(parameterName));
		}
		return bean;
	}
	
	
	protected Map<String, String[]> getParameters(HttpServletRequest request)
	{
		return getFilteredParameters(request, null);
	}

	
	protected Map<String, String[]> getFilteredParameters(HttpServletRequest request, String filter)
	{
		Map<String, String[]> parameters = new HashMap<>();
		
		Map<String, String[]> httpParameters = request.getParameterMap();
		Iterator<Entry<String, String[]>> iterator = httpParameters.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry<String, String[]> parameter = iterator.next();
			String name = parameter.getKey().trim();
			// Keys are trimmed before filtering and stored trimmed. Two keys that trim to the same
			// name keep the value seen last. A null filter keeps every parameter.
			if(filter == null || (isBeanParameter(name) && getBeanName(name).startsWith(filter)))
			{
				String[] value = parameter.getValue();
				parameters.put(name, value);
			}
		}
		
		return parameters;
	}
	
    
    protected Map<String, String[]> getFilteredParameters(Map<String, String[]> httpParameters, String filter)
    {
        Map<String, String[]> parameters = new HashMap<>();
        
        for (String string : httpParameters.keySet())
        {
            String name = string.trim();
            if(filter == null || (isBeanParameter(name) && getBeanName(name).startsWith(filter)))
            {
                String[] value = httpParameters.get(string);
                parameters.put(name, value);
            }
        }
        
        return parameters;
    }
	
	
	
	/**
	 * Get a string representation of the request.
	 * 
	 * @param request the request
	 * @return a string representation
	 */
	protected String getRequestLog(HttpServletRequest request)
	{
		// "?query" is appended only when a query string is present.
		return request.getRequestURI() + (request.getQueryString() == null ? "" : "?" +
				request.getQueryString()) +	" from " + request.getRemoteAddr();		
	}
	
	
}
