/*
 * Checks a submitted password against a stored one, either directly or after hashing the stored
 * value with a shared key through SecurityUtils.md5encode. Both public methods fetch the values
 * through the Credentials helpers, which throw on null credentials or empty values; any exception
 * is logged and the result stays false. The final comparison ignores case and logs a warning
 * naming the user when it fails.
 */
package ca.syberia.web.security;

import ca.syberia.util.Log;

public class ClientAuthenticator implements Authenticator
{
    private static final String ERROR_MESSAGE = "Problem Authenticating User.";
    
    public boolean simpleAuthenticate(LocalCredentials correctCredential, 
                                      Credentials proposedCredential)
    {
        boolean authenticated = false;
        try
        {
            // The stored cypher is compared as is; only the submitted value comes from the client.
            String correctPasswordMd5 = Credentials.getPasswordSafely(correctCredential);
            String proposedPassword = Credentials.getPasswordSafely(proposedCredential);
            String userID = Credentials.getUserIDSafely(correctCredential);
           
            authenticated = authenticate(userID, proposedPassword, correctPasswordMd5);
        }
        catch (Exception e)
        {
            Log.error(this, 1,
                    ERROR_MESSAGE,
                    e);
        }
      
        return authenticated;
    }
    
    public boolean singleKeyAuthenticate(LocalCredentials correctCredential, 
                                         Credentials proposedCredential,
                                         MasterKeyHolder.SharedKey key )
    {
        boolean authenticated = false;
       
        try
        {
            String correctPasswordMd5 = Credentials.getPasswordSafely(correctCredential);
            // A null key throws inside the try block and so yields false instead of propagating.
            String singleEncryptedPassword = SecurityUtils.md5encode(correctPasswordMd5, 
                                                                     key.getAsString());
            String proposedPassWord = Credentials.getPasswordSafely(proposedCredential);
            String userID = Credentials.getUserIDSafely(correctCredential);
            
            authenticated = authenticate(userID, proposedPassWord, singleEncryptedPassword);
        }
        catch (Exception e)
        {
            Log.error(this, 2,
                    ERROR_MESSAGE,
                    e); 
        }

        return authenticated;
    }
   
  
    
    
    private boolean authenticate(String userID, String proposedPassWord, String correctPassword)
    {
    
        // Case is ignored, so a stored "AB12" matches a submitted "ab12".
        boolean authenticated = correctPassword.equalsIgnoreCase(proposedPassWord);
       
        if ( !authenticated )
        {
            Log.warning(this, 4, "User failed authentication " + userID);
        }
        
        return authenticated;
    }
}
