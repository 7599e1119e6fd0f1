package ca.syberia.web.security;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Defines a user for the Paqlink application.  A user has a userID and a set of
 * roles that the user may perform.
 *
 */
public class User
{
   /**
    * The type meta-data for a user object in the RDF XML.  Used for parsing
    * the RDF to determine if this class should be created.
    */
   public static final NmxField USER_TYPE_URI =
      NmxFieldFactory.loadResource(
         "http://nmx.ca/05/types/User" );

   private static final String URI_PREFIX = "http://example.org/user/";

   private static final NmxField USERID_URI =
      NmxFieldFactory.loadResource(
         "http://nmx.ca/05/userId/" );

   /**
    * Create a user named "factory" holding the Syberia Factory role.
    * @deprecated
    */
   @Deprecated
   static protected User getFactoryUser()
   {
      // Each call builds a new user with a new factory role, which holds every visible and hidden
      // permission.
      User factoryUser = new User( "factory" );
      // give the factory user all permissions
      factoryUser.addRole( Role.getNmxFactoryRole() );
      return factoryUser;
   }


   /**
    * Every subject typed as a User becomes one User. Role references are resolved through the
    * model, so Role.populateModel must have filled it first.
    */
   static protected void populateModel(
            AuthorizationModel model, RdfModelReadOnly rdf )
   {
      Collection<NmxField> users =
         rdf.getSubjectsWithPredicateObject(
            PredefinedTokens.RDF_TYPE, USER_TYPE_URI );


      Iterator<NmxField> iter = users.iterator();
      while( iter.hasNext() ) {
         // Get all the triples (with the current subject) that can define a user object
         Collection<Triple> userTriples =
            rdf.getWithSubject( iter.next() ).getTriples();
         // if this group of triples (user description) is not empty, create the user
         if ( !userTriples.isEmpty() )
            model.addUser ( new User( model, userTriples ) );
      }
   }

   private User(AuthorizationModel model, Collection<Triple> triples)
   {
      for (Triple triple : triples) {
         NmxField predicate = triple.getPredicateField();
         // the User Id and assumed URI
         if ( USERID_URI.equals( predicate ) ) {
            // Sets both the userId and the URI. Without such a triple, both stay null.
            setUserId( triple.getObject() );
         }
         else if ( PredefinedTokens.DC_HAS_PART.equals( predicate ) ) {
            // A role is found by the object's string. A role not already in the model is skipped.
            Role role = model.getRole( triple.getObject() );
            if ( role != null ) {
               addRole ( role );
            }
         }
      }
   }

   /**
    * Build a user with a blank role set; its URI is derived from the userId.
    */
   public User(String userId) {
      setUserId(userId);
   }

   /**
    * <p>Get the URI representing this user.
    * @return URI of the user
    */
   public String getUri() {
      return  m_uri;
   }

   /**
    * Get the user's name.
    */
   public String getUserId() { return m_userId; }

   /**
    * Set the user's name; the user's URI is derived from it.
    */
   public void setUserId(String userId) {
      this.m_userId = userId;
      m_uri = URI_PREFIX + cleanUriPart( getUserId() );
   }

   /**
    * Get the set of roles associated with a user.
    */
   public Set<Role> getRoles() { return m_roles; }

   /**
    * Add a role to a user if not already assigned.
    */
   public void addRole( Role role )
   {
      if( role != null )
         m_roles.add( role );
   }

   /**
    * Remove all roles for this user.
    */
   public void clearRoles()
   {
      m_roles.clear();
   }

   /**
    * Remove a role to a user.
    */
   public void removeRole( Role role )
   {
      if( role != null  &&
          m_roles.contains( role ))
         m_roles.remove( role );
   }
   /**
    * Check if a user has a specific permission.
    */
   public boolean hasPermission( Permission permission )
   {
      // Returns true as soon as any role holds the permission, and a user with no roles has none.
      // The sets match by identity, so only the shared Permission instances are found.
      Iterator<Role> iterator = m_roles.iterator();
      while ( iterator.hasNext() )
         if ( iterator.next().getPermissions().contains( permission ) )
            return true;
      return false;
   }

   /**
    * Get all the triples that represent a user and its associations.
    */
   public Collection<Triple> getTriples()
   {
      Iterator<Role> iterator = getRoles().iterator();
      Collection<Triple> triples = new ArrayList<Triple>();
      NmxField subject = NmxFieldFactory.loadResource( getUri() );

      // statement saying that the user is of type User
      triples.add ( 
            TripleFactory.triple( subject, PredefinedTokens.RDF_TYPE, 
                  USER_TYPE_URI , false));

      // statement saying that the user has a user id
      triples.add ( 
         TripleFactory.triple( subject, USERID_URI,
            NmxFieldFactory.loadResource( getUserId() ), true ) );

      // for all roles of this user, write a statement saying the user
      // has that role
      while ( iterator.hasNext() )
         triples.add (
               TripleFactory.triple ( getUri(),
                     PredefinedTokens.DC_HAS_PART.getString(),
                     iterator.next().getUri(), false ));

      return triples;
   }

   /**
    * Each role is rendered with the full Role.toString, so the role's permissions appear too.
    */
   public String toString()
   {
      StringBuilder buffer = new StringBuilder();
      Iterator<Role> roleIterator = getRoles().iterator();
      buffer.append( "User:[URI='" );
      buffer.append(getUri());
      buffer.append("', userId='");
      buffer.append(getUserId());
      buffer.append("', roles={" );
      if ( roleIterator.hasNext() )
         buffer.append( roleIterator.next().toString() );
      while ( roleIterator.hasNext() )   {
         buffer.append( ", " );
         buffer.append( roleIterator.next().toString() );
      }
      buffer.append("}]");
      return buffer.toString();
   }

   /**
    * Remove any spaces and slashes from the URI part, replace with underscore.
    *
    * @param uri URI part to be cleaned
    * @return cleaned URI part
    */
   private String cleanUriPart(String uri)
   {
     uri = uri.replace( ' ', '_' );
     uri = uri.replace( '/', '_' );
     return uri;
   }

   /**
    * Both stay null until setUserId runs.
    */
   private String m_userId;
   private String m_uri;
   private final Set<Role> m_roles = new HashSet<Role>();
}
