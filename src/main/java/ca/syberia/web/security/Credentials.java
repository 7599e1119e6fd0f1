package ca.syberia.web.security;

import ca.syberia.util.Log;

import java.security.Principal;

/**
 * Principal made of a user id and a cypher; equals and hashCode both use the pair.
 */
public class Credentials implements Principal
{
    private final String m_userID;
    private final String m_cypher;
    /**
     * Lazily built cache for hashCode, which is sound because both fields it reads are final.
     */
    private String m_hashString;
    
    public Credentials(String userid, String cypher)
    {
        this.m_cypher = cypher;
        this.m_userID = userid;
    }
  
    /**
     * Must always be used with the user id to save and match information.
     * @return the cyphered value
     */
    public String getCypher()
    {
        return m_cypher;
    }
        
    public String getUserID()
    {
        return m_userID;
    }
    
    /**
     * Compares user's id and cypher with those of otherGuy
     * @return true if they indicate the same user
     */
    public boolean equals(Object otherGuy)
    {
        boolean out = false;
        
        if (otherGuy == null)
        {
            out = false;
        }
        else if (this == otherGuy)
        {
            out = true;
        }
        else
        {
            try
            {
                // A non-Credentials argument throws ClassCastException, caught below, giving
                // false. A LocalCredentials with the same id and cypher is equal.
                Credentials otherCredential = (Credentials)otherGuy;
                
                if (otherCredential.getUserID().equals(this.m_userID) &&
                    otherCredential.getCypher().equals(this.getCypher()))
                {
                    out = true;
                }
            }
            catch (ClassCastException e)
            {
                //it's o.k. - not that kind of data
            }
        }
        
        return out;
    }
    
    /**
     * Returns a string in the format: [userid,cypher]
     */
    public String toString()
    {
        // The cypher is included: id "bob" with cypher "x1" gives "[bob,x1]".
        return "["+getName()+","+getCypher()+"]"; 
    }
    
    /**
     * @return the hashcode of the string returned by getHashString()
     */
    public int hashCode()
    {
        return getHashString().hashCode();
    }
    
    
    /**
     * 
     * @return  the hash string as the concatenation of the userId and the cypher
     */
    private String getHashString()
    {
        if (m_hashString == null)
        {
            // Id "bob" with cypher "x1" gives "bobx1". Other pairs can join to the same string,
            // which only makes hash codes collide.
            m_hashString = this.m_userID +this.m_cypher;
        }
        
        return m_hashString;
    }
    
    /**
     * 
     * @return the id of the user
     */
    public String getName()
    {
        return m_userID;
    }
    
    public static String getPasswordSafely(Credentials credentials) throws IllegalArgumentException
    {
        String cypher = null;
        
        if ( credentials == null )
        {
            String message = "Credentials must not be null.";
            // Only the null-credentials case is logged; a missing cypher throws without a log
            // entry.
            Log.error(Credentials.class, 1, message);                      
            throw new IllegalArgumentException( message );
        }
        
        cypher = credentials.getCypher();
        
        // Null and empty values are rejected, so callers always get a non-empty string.
        if ( cypher == null || cypher.length() == 0  )
        {             
            String message = "Password must not be null or empty String.";
            throw new IllegalArgumentException( message );
        }
        
        return cypher;
    }
    
    public static String getUserIDSafely(Credentials credentials) throws IllegalArgumentException
    {
        String user = null;
        
        if ( credentials == null )
        {
            String message = "Credentials must not be null.";
            Log.error(Credentials.class, 3, message);                      
            throw new IllegalArgumentException( message );
        }
        
        user = credentials.getUserID();
        
        if ( user == null || user.length() == 0  )
        {             
            String message = "UserId must not be null or empty String.";
            throw new IllegalArgumentException( message );
        }
        
        return user;
    }
}
