/*
 * Checked failure of a controller, with a message and, in the second form, its cause.
 */
package ca.syberia.web.controller;

public class ControllerException extends Exception {
   private static final long serialVersionUID = 1L;

   public ControllerException(final String message) {
      super(message);
   }

   public ControllerException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
