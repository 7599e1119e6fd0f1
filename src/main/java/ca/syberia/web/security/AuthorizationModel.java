package ca.syberia.web.security;

import ca.syberia.field.NmxField;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;

/**
* Defines the model for authorization.
* This includes Users, Roles and Permissions.
*/
public interface AuthorizationModel
{
    static final String COMPANY_URL = "http://example.org/";

    static final String CYPHER = "cypher";

    public abstract Collection<Permission> getPermissions();

    /**
     * Permissions are looked up by NmxField, while roles and users are looked up by a String uri.
     */
    public abstract Permission getPermission(NmxField uri);

    public abstract Collection<Role> getRoles();

    public abstract Role getRole(String uri);

    public abstract void addRole(Role role );

    public abstract void removeRole(Role role );

    public abstract Collection<User> getUsers();

    public abstract User getUser(String uri);

    /**
     * Convenience method for addUser(user, true)
     * @param user
     */
    public abstract void addUser(User user);

    /**
     *
     * @param user
     * @param visible true when the user should be visible in the main user interface.
     */
    public abstract void addUser(User user, boolean visible);

    public abstract void removeUser(User user);

    /**
     * return a text representation of this model
     */
    public abstract String toString();

    /**
     * Persists the current roles and users; where they go is up to the implementation.
     */
    public void save();

    /**
     * Removes every role and user held by the model.
     */
    public void clear();

    /**
     *
     * @param authDataSource Source of authorization information in Turtle format.
     * @throws IOException When loading causes an IO error
     */
    public void load(Reader authDataSource) throws IOException;
}
