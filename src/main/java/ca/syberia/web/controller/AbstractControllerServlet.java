package ca.syberia.web.controller;

import ca.syberia.util.Log;
import ca.syberia.web.MultipartForm;
import ca.syberia.web.UserActivityMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * This controller maps a request URI to an action named by its last path segment. It renders the
 * chosen view JSP into a string and then wraps that string in the layout JSP.
 */
public abstract class AbstractControllerServlet extends AbstractPropertyServlet {
   private static final String JSP_BASE_PATH = "/pages";
   private static final String DEFAULT_LAYOUT_JSP = "/layout.jsp";
   private static final String DEFAULT_ERROR_JSP = "/error.jsp";
   private static final String[] DEFAULT_MESSAGE_WRAP = new String[] { "<p>", "</p>" };
   private static final int PRE_WRAP = 0;
   private static final int POST_WRAP = 1;

   private static final int FIRST_CONTROLLER_NAME_PATH_PIECE = 2;

   private static final String LAYOUT_BODY_NAME = "layoutBody";
   private static final String CONTROLLER_BEAN_NAME = "controller";
   private static final String JSP_PATH_SEPARATOR = "/";
   private static final String JSP_EXTENSION = ".jsp";
   private static final String CONTROLLER_MESSAGE = "controllerMessage"; // session-level attribute name

   // All these private vars are only valid within the scope of a URL request
   private final ThreadLocal<String> m_view = new ThreadLocal<String>();
   private final ThreadLocal<String> m_redirect = new ThreadLocal<String>();

   private final ThreadLocal<Boolean> m_isPost = new ThreadLocal<Boolean>(); // true if POST-request
   private final ThreadLocal<HttpServletRequest> m_request = new ThreadLocal<HttpServletRequest>();
   private final ThreadLocal<HttpServletResponse> m_response = new ThreadLocal<HttpServletResponse>();
   private final ThreadLocal<Map<String, String>> m_notes = new ThreadLocal<Map<String, String>>();

   private final ThreadLocal<MultipartForm> m_multipartForm = new ThreadLocal<MultipartForm>();

   
   /**
    * calls processRequest based on whether this a post or a get
    */
   protected void doPost(final HttpServletRequest request, final HttpServletResponse response) {
      // The flag is set first because isPost() unboxes it and would throw if it were never set on
      // this thread.
      setPost(true);

      if (MultipartForm.isMultipartForm(request)) {
         try {
            setMultipartForm(new MultipartForm(request, MAX_FILE_SIZE));
         }
         catch (final FileUploadException e) {
            // The flow returns before processRequest, so request and response are stored here for
            // invokeErrorJsp to read.
            setRequest(request);
            setResponse(response);
            invokeErrorJsp(e);
            return;
         }
      }
      else {
         // This clears any form left on this thread by an earlier request.
         clearMultipartForm();
      }

      processRequest(request, response);
   }

   protected void doGet(final HttpServletRequest request, final HttpServletResponse response) {
      setPost(false);

      clearMultipartForm();
      processRequest(request, response);
   }

   private void processRequest(final HttpServletRequest request, final HttpServletResponse response) {
      try {
         setRequest(request);
         setResponse(response);

         // The map is emptied in place, so a map passed to setNotes is cleared as well.
         clearNotes();
         clearView();
         clearRedirect();
         
         UserActivityMonitor.instance().touch(request);

         if (Log.isVerbose()) {
            Log.verbose(this, 1, "Controller request: " + getRequestLog(request));
         }

         final String wholePath = request.getRequestURI();

         // note: the first item in the split will be a zero-length string, followed by the
         // context, at least one controller path piece and the action, giving a minimum length of 4
         final String[] pathPieces = wholePath.split(JSP_PATH_SEPARATOR);
         if (pathPieces.length < FIRST_CONTROLLER_NAME_PATH_PIECE + 2 || pathPieces[0].length() != 0) {
            throw new ControllerException("Request path not well-formed: " + wholePath);
         }
         final String actionName = pathPieces[pathPieces.length - 1];

         // The action may call setView, setRedirect, addNote or setMessage.
         invokeAction(this, actionName);

         // A redirect takes precedence over any view. The session message is not cleared here, so
         // it survives to the page shown after the redirect.
         if (getRedirect() != null) {
            invokeRedirect(getRedirect());
         }
         else {
            final String viewName = (getView() != null) ? getView() : actionName;

            String subPath = JSP_BASE_PATH;
            for (int i = FIRST_CONTROLLER_NAME_PATH_PIECE; i < pathPieces.length - 1; i++) {
               subPath += (JSP_PATH_SEPARATOR + pathPieces[i]);
            }

            final String jspName = subPath + JSP_PATH_SEPARATOR + viewName + JSP_EXTENSION;

            invokeJsp(request, response, jspName);

            // The message is cleared only after a page has rendered, so each message is shown
            // once.
            clearMessage();
         }
      }
      catch (final Exception e) {
         // Every failure, including a malformed path, goes to the error page. It relies on the
         // request and response set at the top.
         invokeErrorJsp(e);
      }
   }

   private void invokeJsp(final HttpServletRequest request, final HttpServletResponse response, final String jspName) throws ControllerException {
      Log.verbose(this, 4, "JspName: " + jspName);
      final RequestDispatcher dispatcher = request.getRequestDispatcher(jspName);
      if (dispatcher != null) {
         viewSetup();
         try {
            // Views and layout reach getNotes() and getMessage() through this attribute.
            request.setAttribute(CONTROLLER_BEAN_NAME, this);
            final StringResponseWrapper wrapper = new StringResponseWrapper(response);
            // The view's output is captured, not written, so the layout can place it through the
            // "layoutBody" attribute.
            dispatcher.forward(request, wrapper);
            final String responseString = wrapper.getString();
            request.setAttribute(LAYOUT_BODY_NAME, responseString);
            final RequestDispatcher layoutDispatcher = request.getRequestDispatcher(getLayoutJsp());
            if (layoutDispatcher != null) {
               layoutDispatcher.forward(request, response);
            }
            else {
               Log.warning(this, 98, "Missing layout: " + getLayoutJsp());
               // Without a layout, the captured view is written raw after a notice.
               response.getWriter().write("Missing layout " + getLayoutJsp() + "<br><br>");
               response.getWriter().write(responseString);
            }
         }
         catch (final Exception e) {
            throw new ControllerException("An error occurred invoking JSP:" + jspName, e);
         }
      }
      else {
         throw new ControllerException("Cannot find JSP:" + jspName);
      }
   }

   private void invokeErrorJsp(final Exception exception) {
      try {
         if (Log.isVerbose()) {
            Log.verbose(this, 120, "Invoking error JSP: " + getErrorJsp());
         }
         // This is the standard servlet attribute that error pages read the exception from.
         getRequest().setAttribute("javax.servlet.error.exception", exception);
         // A null dispatcher fails with NullPointerException and falls through to the plain-text
         // fallback below.
         final RequestDispatcher dispatcher = getRequest().getRequestDispatcher(getErrorJsp());
         dispatcher.forward(getRequest(), getResponse());
      }
      catch (final Exception e) {
         try {
            final String message = "Error occurred displaying error JSP " + e;
            Log.error(this, 102, message, exception);
            getResponse().getWriter().write(message + "\n" + exception);
         }
         catch (final Exception nestedException) {
            Log.error(this, 101, "Really bad errors occurred: " + e + " and: " + nestedException, exception);
         }
      }
   }

   private void clearNotes() {
      if (m_notes.get() != null) {
         m_notes.get().clear();
      }
   }

   /**
    * May be called by an action to add a note to be used by the controller layouts
    */
   protected void addNote(final String key, final String value) {
      if (m_notes.get() == null) {
         m_notes.set(new HashMap<String, String>());
      }
      m_notes.get().put(key, value);
   }

   /**
    * Replace the notes to be used by the controller layouts
    */
   public void setNotes(final Map<String, String> notes) {
      m_notes.set(notes);
   }

   /**
    * Return the notes to be used by the controller layouts
    */
   public Map<String, String> getNotes() {
      return m_notes.get();
   }

   private void setRequest(final HttpServletRequest request) {
      m_request.set(request);
   }

   protected HttpServletRequest getRequest() {
      return m_request.get();
   }

   private void setResponse(final HttpServletResponse response) {
      m_response.set(response);
   }

   protected HttpServletResponse getResponse() {
      return m_response.get();
   }

   private void setPost(final boolean b) {
      m_isPost.set(b);
   }

   /**
    * Return whether the current controller-method was invoked as part of a POST request
    */
   protected boolean isPost() {
      // This is valid only after doGet or doPost has run on this thread; otherwise unboxing null
      // throws NullPointerException.
      return m_isPost.get().booleanValue();
   }

   public void clearMessage() {
      // getSession() creates a session if none exists, so every rendered page ends up with a
      // session.
      removeSessionAttribute(CONTROLLER_MESSAGE);
   }

   /**
    * Get message in controller-session.
    * Output is wrapped in the wrapper given by #getMessageWrap, and multiple messages
    * are appended to one another.
    */
   @SuppressWarnings("unchecked")
   public String getMessage() {
      final Object message = getSessionAttribute(CONTROLLER_MESSAGE);
      // One message is stored as a plain String and returned unwrapped. Two or more are stored as
      // a List; for example, "a" then "b" give "<p>a</p><p>b</p>".
      if (message != null && (message instanceof String) == false) {
         final List<String> messageList = (List<String>)message;

         final StringBuilder messages = new StringBuilder();
         final String[] wrap = getMessageWrap();
         for (final String element : messageList) {
            messages.append(wrap[PRE_WRAP]);
            messages.append(element);
            messages.append(wrap[POST_WRAP]);
         }

         return messages.toString();
      }
      else {
         return (String)message;
      }
   }

   protected String[] getMessageWrap() {
      return DEFAULT_MESSAGE_WRAP;
   }

   /**
    * Set a message (maybe empty ?! dont worry about that) in the controller-session
    */
   @SuppressWarnings("unchecked")
	public void setMessage(final String message) {
      final Object existingMessage = getSessionAttribute(CONTROLLER_MESSAGE);
      if (existingMessage == null) {
         setSessionAttribute(CONTROLLER_MESSAGE, message);
      }
      else {
         List<String> messageList;
         if (existingMessage instanceof String) {
            messageList = new ArrayList<String>(); // create first time
            messageList.add((String)existingMessage);
            // The list is stored before the add, and later messages are appended to this same list
            // object.
            setSessionAttribute(CONTROLLER_MESSAGE, messageList);
         }
         else {
            messageList = (List<String>)existingMessage;
         }

         messageList.add(message);
      }
   }

   private void clearView() {
      m_view.set(null);
   }

   private String getView() {
      return m_view.get();
   }

   /**
    * May be called by an action to set the view to be invoked after the action is
    * completed. If not set, then the name of the action method itself is used.
    */
   protected void setView(final String view) throws ControllerException {
      // A slash would let the view escape the controller's JSP directory. A null view throws
      // NullPointerException.
      if (view.indexOf(JSP_PATH_SEPARATOR) != -1) {
         throw new ControllerException("Attempting to set view to illegal value: " + view);
      }
      m_view.set(view);
   }

   protected Object getSessionAttribute(final String key) {
      return getRequest().getSession().getAttribute(key);
   }

   protected void setSessionAttribute(final String key, final Object settings) {
      getRequest().getSession().setAttribute(key, settings);
   }

   protected void removeSessionAttribute(final String key) {
      getRequest().getSession().removeAttribute(key);
   }

   /**
    * Return the current controller-method request parameters. The optional
    * parameter filter may be used to limit the list of returned keywords to
    * those beginning with a particular sub-string. This may be used for example
    * if the controller-method's parameter names are all prefixed with the bean
    * name.
    * 
    * @param filter - Limit returned list to include only paramater names starting with this value.
    */
   protected Map<String, String[]> getParameters(final String filter) {
      // Parameters come from the parsed multipart form when this request was one, and otherwise
      // from the request.
      if (getMultipartForm() == null) {
         return getFilteredParameters(getRequest(), filter);
      }
      else {
         return getFilteredParameters(getMultipartForm().getParameterMap(), filter);
      }
   }

   /**
    * For all keys in the given map, apply the given parameters as properties to the
    * given bean
    */
   protected void applyProperties(final Object bean, final Map<String, String[]> parameters) throws ControllerException {
      for (final String name : parameters.keySet()) {
         final String[] values = parameters.get(name);
         applyProperty(bean, name, values);
      }
   }

   private void clearRedirect() {
      m_redirect.set(null);
   }

   private String getRedirect() {
      return m_redirect.get();
   }

   /**
    * Set the 'response.sendredirect' to be invoked after the action is completed.
    */
   protected void setRedirect(final String where) {
      m_redirect.set(where);
   }

   private void invokeRedirect(final String where) throws IOException {
      getResponse().sendRedirect(where);
   }

   /**
    * Return the parameter-bytes uploaded by a client using a FILE-type INPUT control.
    * If the request was not a multipart form, then null is returned.
    */
   protected byte[] getUploadedFileBytes() throws FileUploadException {
      final byte[] bytes;
      if (getMultipartForm() != null) {
         bytes = getMultipartForm().getFileContentAsBytes();
      }
      else {
         bytes = null;
      }

      return bytes;
   }

   /**
    * Return the file-content uploaded by a client using a FILE-type INPUT control.
    * If the request was not a multipart form, then null is returned.
    */
   protected String getUploadedFileString() throws FileUploadException {
      final String stringified;
      if (getMultipartForm() != null) {
         stringified = getMultipartForm().getStringContent();
      }
      else {
         stringified = null;
      }

      return stringified;
   }

   private void clearMultipartForm() {
      m_multipartForm.set(null);
   }

   private void setMultipartForm(final MultipartForm form) {
      m_multipartForm.set(form);
   }

   private MultipartForm getMultipartForm() {
      return m_multipartForm.get();
   }

   /**
    * Return the base-path for all JSP's under a concrete implementation of this
    * class. Any JSP path used by this class is assumed to be relative to this
    * path.
    */
   protected String getJspBasePath() {
      return JSP_BASE_PATH;
   }

   /**
    * Return the path to the default layout JSP.
    */
   protected String getLayoutJsp() {
      // The layout and error paths are built from this base path.
      return getJspBasePath() + DEFAULT_LAYOUT_JSP;
   }

   /**
    * Return the path to the error JSP to be invoked if a controller encounters
    * an internal server error.
    */
   protected String getErrorJsp() {
      return getJspBasePath() + DEFAULT_ERROR_JSP;
   }

   /**
    * Method invoked just before a JSP is invoked from this controller's
    * #invokeJsp method. A concrete subclass may override this method to add any
    * custom controller-specific view-model variables before the invocation of
    * the JSP.
    */
   protected void viewSetup() throws ControllerException {
   }

}
