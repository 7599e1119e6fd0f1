package ca.syberia.web;

import ca.syberia.web.controller.AbstractControllerServlet;

/**
 * The plainest controller: the action named by the last path piece is a public
 * no-argument method of a subclass, and its view is the JSP of the same name.
 */
public class ActionServlet extends AbstractControllerServlet {
}
