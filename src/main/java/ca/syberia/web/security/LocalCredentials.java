package ca.syberia.web.security;

/**
 * Extends credentials to enforce ways and places we will require
 * passing authentications around.
 *
 * The cypher of these credentials is de-obscured using the userId.
 */
public class LocalCredentials extends Credentials
{
      /**
       * A marker compared by identity in ClientInfo. The private constructor means only this
       * instance is made that way.
       */
      public static final LocalCredentials NON_AUTHENTICATED = new LocalCredentials();
      
      /**
       * Indicates the user as not authenticated, used when we're in secure mode
       * and a user has not authenticated.
       */
      private LocalCredentials()
      {
          super("nonAuthenticatedUser","nonAuthenticatedCypher");
          
      }
      
      /**
       * Initializes the userId and the cypher de-obscured with the userId.
       * @param userid  the user's identifier.
       * @param cypher  the obscured password of the user.
       */
     public  LocalCredentials(String userid, String cypher)
     {
         // The cypher stored is the de-obscured value, so getCypher returns that value, not the
         // argument.
         super(userid, SecurityUtils.deObscure(userid,cypher));         
     }
     
     /**
      * isPlainText is not read; the password is stored unchanged whatever its value.
      */
     public  LocalCredentials(String userid, String password, boolean isPlainText) 
     {
         //Uses the provided password as the cypher
         super(userid,password);
     }
}
