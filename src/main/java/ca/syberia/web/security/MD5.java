/*
 * Wraps one MessageDigest: reset clears it, update adds bytes, and md5final copies the 16-byte
 * result into the caller's array, leaving the digest reset for the next message.
 */
package ca.syberia.web.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest in the reset / update / final style, over java.security.MessageDigest.
 */
public class MD5
{
   private final MessageDigest m_digest;

   public MD5()
   {
      try
      {
         m_digest = MessageDigest.getInstance( "MD5" );
      }
      catch( NoSuchAlgorithmException e )
      {
         throw new IllegalStateException( e );
      }
   }

   public void reset()
   {
      m_digest.reset();
   }

   public void update( byte[] input )
   {
      m_digest.update( input );
   }

   public void md5final( byte[] digest )
   {
      System.arraycopy( m_digest.digest(), 0, digest, 0, 16 );
   }
}
