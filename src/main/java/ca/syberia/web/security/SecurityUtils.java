package ca.syberia.web.security;

import ca.syberia.util.ByteArrayHelper;
import ca.syberia.util.GlobalServiceLocator;

import java.math.BigInteger;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>A helper class that can encrypt a string.
 * <p>Also makes use of the GlobalSecurityLocator to determine '
 * information about the security (i.e. the security service)
 *
 */
public class SecurityUtils
{

   private SecurityUtils() { }

   public static void main( String[] args )
   {
      // Prints the entry for a fixed account as obscure(md5(password) + md5(userid)).
      // deObscure(userid, entry) turns this back into md5(password).
      String userid = "user";
      String password = "user";
      System.out.println( "entry: " +
            SecurityUtils.obscure( md5encode( password ) + md5encode( userid ) ));
   }

    /**
     * Check whether user is making the request from a local machine (127.0.0.1)
     */
    public static boolean isUserLocal(HttpServletRequest request) {
        // This is a literal string comparison, so an IPv6 loopback such as "0:0:0:0:0:0:0:1" does
        // not count as local.
        return "127.0.0.1".equals(request.getRemoteAddr());
    }

   /**
    * Synchronized because every call shares MD5_ENCODER, and reset clears state left by the
    * previous call. The result is 16 bytes as 32 hex characters, and getBytes() uses the platform
    * default charset.
    */
   public synchronized static String md5encode( String item )
   {
      byte encodedWord[] = new byte[16];
      MD5_ENCODER.reset();
      MD5_ENCODER.update( item.getBytes() );
      MD5_ENCODER.md5final( encodedWord );
      return ByteArrayHelper.byteArrayToHexString( encodedWord, false );
   }

   public static String deObscure( String username, String pwcipher )
   {
      if( username == null || pwcipher == null )
         throw new SecurityException( "Invalid username or password" );

      String intermediate = deObscure( pwcipher );
      String usernameEnc = md5encode( username );
      // Removes the trailing 32 hex characters of the username hash, so a 64-character cipher
      // yields its first 32. Anything not longer than 32 characters is rejected.
      int length = intermediate.length() - usernameEnc.length();
      if( length > 0 )
         return intermediate.substring( 0, length );
      else
         throw new SecurityException( "Invalid username or password" );
   }

   private static SecurityLocator getSecurityLocator()
   {
      //Lookup locator that was registered with the GlobalServiceLocator.
      return (SecurityLocator)GlobalServiceLocator.getServiceLocator();
   }

   /**
    * Determine whether a local request for the given account may skip
    * standard authentication, i.e. the local authentication mode is not
    * standard and the account is the configured login account.
    *
    * @param request
    * @param username user or account name used to pre-authenticate
    * @return true when user has been pre-authenticated
    */
   public static boolean isUserPreauthenticated(HttpServletRequest request, String username) {
      // Because && short-circuits, a null username throws NullPointerException only when the
      // request is local and the mode is not standard.
      SecurityService securityService = getSecurityLocator().getSecurityService();

      //Check that it is a local request, that single-account mode is used and that the
      //right account is used
      if (isUserLocal(request) &&
          !SecurityService.LOCAL_AUTH_MODE_STANDARD.equals(securityService.getLocalAuthenticationMode()) &&
          username.equals(securityService.getLoginAccount())) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Compute the XOR of the item with a set secret key.
    */
   static public String obscure( String anItem )
   {
      // anItem must be hex, or the BigInteger constructor throws NumberFormatException.
      // toByteArray can add a sign byte or drop leading zeros, so the result is trimmed from the
      // left to the input length; a shorter result is returned unpadded.
      BigInteger itemAsNumber = new BigInteger( anItem, 16 );
      itemAsNumber = itemAsNumber.xor( TOY );
      String result = ByteArrayHelper.byteArrayToHexString(
         itemAsNumber.toByteArray(), false );
      if( result.length() > anItem.length() )
         return result.substring( result.length() - anItem.length() );
      else
         return result;
   }

   /**
    * Both overloads produce md5(first + sharedKey). This one takes the first stage from the
    * credential's cipher instead of hashing a plain password.
    */
   public static String doClientSideEncryption( LocalCredentials credentials, String sharedKey )
   {
      String md5Password = credentials.getCypher();
      return md5encode( md5Password, sharedKey );
   }

   public static String doClientSideEncryption( String plainTextPw, String sharedKey )
   {
      String md5Password = md5encode( plainTextPw );
      return md5encode( md5Password, sharedKey );
   }

   /**
    * The two items are joined before hashing, so md5encode("a", "b") equals md5encode("ab").
    */
   static public String md5encode( String anItem, String anotherItem )
   {
      return md5encode( anItem + anotherItem );
   }

   static private String deObscure( String anItem )
   {
      // XOR with the same key undoes itself, so applying obscure twice returns the input, except
      // for any leading zeros lost in the first pass.
      return SecurityUtils.obscure( anItem );
   }

   private static final MD5 MD5_ENCODER = new MD5();
   private static final BigInteger TOY = new BigInteger(
      "235098930813409143982937139814351413414091439829323509893081371398143514134150989" );
}
