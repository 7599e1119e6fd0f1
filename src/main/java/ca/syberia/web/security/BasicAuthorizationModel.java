/*
 * Holds the authorization data in memory: roles keyed by original URI, users keyed by user id, and
 * a separate list of the users shown in the user interface. The data is read from Turtle text,
 * either a given reader or the saved model file or its bundled template, and turned into roles and
 * then users. Permission checks go from a request or session to the stored client, then to its
 * user record, and are passed whenever the security service reports security as not in effect.
 * save writes the roles and visible users back to the model file that the no-argument constructor
 * prefers on its next run.
 */
package ca.syberia.web.security;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class BasicAuthorizationModel implements AuthorizationModel, UserAuthorization
{
    private static final String CLOSE_BRACKET_COMMA_CR = "},\n";
    
    private static final String COMMA_CR = ",\n";
    
    private static final String MODEL_FILE_NAME = "authModel.ttl";
    private static final String TEMPLATE_FILE_NAME = MODEL_FILE_NAME + ".template";
    
    /**
     * Keyed by role.getOriginalUri(); addRole keeps the first role stored under a key, so a later
     * role with the same URI is ignored.
     */
    private final Map<String, Role> m_roles = new HashMap<String, Role>();
    /**
     * Keyed by user.getUserId(), so getUser expects a user id, not some other URI of the user.
     */
    private final Map<String, User> m_users = new HashMap<String, User>();
    
    /**
     * A subset of m_users: users added with visible set to false are only in the map, so they are
     * missing from getUsers, toString and save.
     */
    private final Collection<User> m_visibleUsers = new ArrayList<User>();
    
    public BasicAuthorizationModel() throws IOException
    {
        // Prefers an authModel.ttl in the working directory over the template resource; IO errors
        // are logged and then rethrown from here.
        this(getDefaultReader());
        
    }
    
    public BasicAuthorizationModel(Reader authDataSource) throws IOException
    {
        load(authDataSource);
    }
    
    protected static Reader getNoAuthReader()
    {
        return new StringReader("<a> <b> <c> .");
    }
    
    /**
     * Throws ClassCastException if the global service locator is not a SecurityLocator.
     */
    private SecurityService getSecurityConfig()
    {
        return ((SecurityLocator)GlobalServiceLocator.getServiceLocator()).getSecurityService();
    }
    

    /**
     * Called to determine if the user or client is authorized to use "permision".  This is
     * a convenience method.
     * @param request in which the user/client credentials can be found
     * @param permission to be checked to see if related task is allowed.
     * @return true if the client is allowed this permission
     */
    public boolean userHasPermission( HttpServletRequest request, Permission permission )
    {
        // getSession() creates a session when the request has none, and a new session holds no
        // client, so the result is then false.
        return userHasPermission( request.getSession(), permission );
    }
    
    
    public boolean userHasPermission( HttpSession session, Permission permission )
    {
        // When the session holds no authenticated client this returns false without checking
        // whether security is in effect.
        boolean out = false;

        LocalCredentials clientInfo = ClientInfo.getAuthenticatedClient(session);
        if (clientInfo != null)
        {
            out = userHasPermission(clientInfo.getUserID(), permission);
        }

        return out;
    }
    
    public boolean userHasPermission(String userUri, NmxField permissionUri) throws IllegalArgumentException
    {
        // The permission is looked up first, so an unknown URI throws even when security is off.
        Permission permission = Permission.getInstance(permissionUri);
        
        if (permission != null)
        {
            return userHasPermission(userUri, permission );
        }
        else
        {
            throw new IllegalArgumentException("Permission '"+permissionUri+"' not found.");
        }
    }
    
    
    public boolean userHasPermission(String userUri, Permission permission )
    {
        
        // With security off every caller passes, including a null or unknown user id.
        if ( !getSecurityConfig().isSecurityInEffect() )
        {
            return true;
        }
        
        if ( userUri != null )
        {
            User user = getUser(userUri);
            if (user != null)
            {
                return user.hasPermission(permission);
            }            
        }

        return false;
    }
    
    public Collection<Permission> getPermissions()
    {
        return Permission.getAllInstances();
    }
    
    public Permission getPermission(NmxField uri)
    {
        return Permission.getInstance(uri);
    }
    
    public Collection<Role> getRoles()
    {
        // Returns the live map view, so changes made by addRole and removeRole show through it.
        return m_roles.values();
    }
    
    public Role getRole(String uri)
    {

        return m_roles.get(uri);
    }
    
    
    public void addRole(Role role)
    {
        if (role != null && !m_roles.containsKey(role.getOriginalUri()))
        {
            m_roles.put(role.getOriginalUri(), role);
        }
    }
    
    public void removeRole(Role role)
    {
        
        // Goes through every user, including hidden ones, so no user keeps the role once it is
        // removed.
        for (User user : m_users.values() )
        {
            user.removeRole(role);
        }
        
        // The role must not be null; a null role fails here, after the loop has already run.
        role.clearPermissions();
        m_roles.remove(role.getOriginalUri());

    }
    
    public Collection<User> getUsers()
    {
        // The live list of visible users only, not every user in m_users.
        return m_visibleUsers;
    }
    
    

    public User getUser(String uri)
    {

        return m_users.get(uri);
    }
    
    /**
     * Convenience method for addUser(user, true)
     * @param user
     */
    public void addUser(User user)
    {
    	addUser(user, true);
    }
    
    /**
     * 
     * @param user
     * @param visible true when the user should be visible in the main user interface.
     */
    public void addUser(User user, boolean visible)
    {
        // Null and duplicate user ids are ignored, so a user already present is not added to the
        // visible list a second time either.
        if (user != null && !m_users.containsKey(user.getUserId()))
        {
            m_users.put(user.getUserId(), user);
        	if (visible)
        	{
        		m_visibleUsers.add(user);
        	}
        }
    }
    
    public void removeUser(User user)
    {
        // The user must not be null; its roles are cleared before it leaves both collections.
        user.clearRoles();
        m_users.remove(user.getUserId());
        m_visibleUsers.remove(user);
    }
    
    /**
     * return a text representation of this model
     */
    public String toString()
    {
        // Each section joins its items with a comma and newline; for two users u1 and u2 the
        // output starts "AuthorizationModel:[users={u1,\nu2},\nroles={", and an empty section
        // prints as "{}".
        StringBuilder buffer = new StringBuilder();
        
        //USERS
        Iterator<User> users = getUsers().iterator();
        buffer.append("AuthorizationModel:[users={");
        if (users.hasNext())
        {
            buffer.append(users.next().toString());
        }
        while (users.hasNext())
        {
            buffer.append(COMMA_CR);
            buffer.append(users.next().toString());
        }
        buffer.append(CLOSE_BRACKET_COMMA_CR);
        
        //ROLES
        Iterator<Role> roles = getRoles().iterator();
        buffer.append("roles={");
        if (roles.hasNext())
        {
            buffer.append(roles.next().toString());
        }
        while (roles.hasNext())
        {
            buffer.append(COMMA_CR);
            buffer.append(roles.next().toString());
        }
        buffer.append(CLOSE_BRACKET_COMMA_CR);
        
        //PERMISSIONS
        Iterator<Permission> permissions = getPermissions().iterator();
        buffer.append("permissions={");
        if (permissions.hasNext())
        {
            buffer.append(permissions.next().toString());
        }
        while (permissions.hasNext())
        {
            buffer.append(COMMA_CR);
            buffer.append(permissions.next().toString());
        }
        buffer.append("}]");
        
        return buffer.toString();

    }

    public void save()
    {
        RdfModel model = RdfModelFactory.load(50);
        
        Iterator<Role> roles = getRoles().iterator();
        
        //Roles
        while ( roles.hasNext() )
        {
            Iterator<Triple> tripleIterator = roles.next().getTriples().iterator();
            while( tripleIterator.hasNext() )
            {    
               model.addTriple(tripleIterator.next());   
            }     
        }
        
        //Users
        Iterator<User> users = getUsers().iterator();
        while ( users.hasNext() )
        {
            Iterator<Triple> tripleIterator = users.next().getTriples().iterator();
            while( tripleIterator.hasNext() )
            {    
               model.addTriple(tripleIterator.next());   
            }     
        }
       
        FileOutputStream file = null;
        try
        {
          // Relative name, so the file lands in the working directory, the same place
          // getDefaultReader looks first.
          file = new FileOutputStream(MODEL_FILE_NAME);
        
          file.write( new TurtleWriter().write(model) );

          file.flush();
        }
        catch (IOException e)
        {
            // Write failures are logged and not thrown; the caller gets no sign that the save
            // failed.
            Log.error(this, 
                      3,
                      "Problem writing model to file: ", e );
        }
        finally
        {
            if (file != null)
            {
                try
                {
                    file.close();
                }
                catch (IOException e)
                {
                    Log.error(this, 4, "Problem closing model file: ", e);
                }
            }
        }
    }
    
    
    public void clear()
    {
        m_roles.clear();
        m_users.clear();
        m_visibleUsers.clear();
    }

    public void load(Reader authDataSource) throws IOException
    {
        RdfModelReadOnly model;
        try
        {
            // The reader is closed in the finally block even if parsing throws, so callers must
            // not reuse it afterwards.
            model = new TurtleReader().read(authDataSource);
        }
        finally
        {
            authDataSource.close();
        }
        // Roles are populated before users; load does not call clear, so any existing entries stay
        // in place.
        Role.populateModel( this, model );
        User.populateModel( this, model );
    }
   
    
    //Internal Methods
    private static Reader getDefaultReader() throws IOException
    {
        File savedFile = new File(MODEL_FILE_NAME);
        
        Reader answer = null;
        
        try
        {
            // A saved model takes precedence over the template; the template is used only until
            // the first save creates the file.
            if (savedFile.exists())
            {
                answer = new FileReader(savedFile);
            }
            else
            {
                URL resource = ResourceHelper.getResource(TEMPLATE_FILE_NAME);
                answer = new InputStreamReader(resource.openStream());
            }
        }
        catch (IOException e)
        {
            Log.warning(BasicAuthorizationModel.class, 8, "Can't read model file: ", e);
            throw e;
        }
        
        return answer;
    }
}
