package ca.syberia.web.security;

/**
 * Interface defining the two possible types of authentication
 * a password can be used in, the value submitted to the server
 * can be applied directly to the user's password or the user's
 * password can be first enhanced with some external key.
 */
interface Authenticator
{
    /**
     * Uses the passed in password from the submitted credential to authenticate
     * against the correct credential.
     * 
     * @param correctCredential the correct user account info
     * @param proposedCredential password value submitted by the client
     * @return true if the passed in password matches the correct password
     */
    public boolean simpleAuthenticate(LocalCredentials correctCredential, 
                                      Credentials proposedCredential);
    
    /**
     * Use the key to enhance the correct password and then compare
     * it against the passed in password from the submitted credential.
     * 
     * @param correctCredential the correct user account info
     * @param proposedCredential password value submitted by the client
     * @param key extra enhancer for the correct password
     * @return true if the enhanced password matches the submitted password.
     */
    public boolean singleKeyAuthenticate( LocalCredentials correctCredential, 
                                          Credentials proposedCredential,
                                                MasterKeyHolder.SharedKey key );
}
