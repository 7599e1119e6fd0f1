/*
 * Supplies the shared key bound to a given HTTP session.
 */
package ca.syberia.web.security;

import javax.servlet.http.HttpSession;

public interface SharedKeyHolder
{
   public MasterKeyHolder.SharedKey getSharedKey( HttpSession session )
      throws SecurityException;
}
