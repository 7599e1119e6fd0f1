package ca.syberia.web.security;

public class SharedKeyExpiredException extends Exception
{
   public SharedKeyExpiredException( String message ) { super( message ); }
   public SharedKeyExpiredException() { super(); }
   public SharedKeyExpiredException( String arg0, Throwable arg1 ) { super( arg0, arg1 ); }
   public SharedKeyExpiredException( Throwable arg0 ) { super( arg0 ); }
}
