/*
 * Checked exception for an expired shared key; the four constructors only pass message and cause
 * through to Exception.
 */
package ca.syberia.web.security;

public class SharedKeyExpiredException extends Exception
{
   public SharedKeyExpiredException( String message ) { super( message ); }
   public SharedKeyExpiredException() { super(); }
   public SharedKeyExpiredException( String message, Throwable cause ) { super( message, cause ); }
   public SharedKeyExpiredException( Throwable cause ) { super( cause ); }
}
