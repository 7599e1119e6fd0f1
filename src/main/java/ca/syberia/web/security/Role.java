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
 * A role is an object that contains a set of permissions.
 */
public class Role
{
   /**
    * The type meta-data for the role object in the RDF XML.  Used for
    * parsing the RDF to determine if this class should be created.
    */
   private static final NmxField ROLE_TYPE_URI =
      NmxFieldFactory.loadResource(
         "http://nmx.ca/05/types/Role"
    );

   /**
    * Both URIs and the label start as this value, and a role read from RDF without a label triple
    * keeps it.
    */
   private static final String UNDEFINED = "undefined";

   /**
    * The static URI prefix used to prefix the URIs of all Roles
    */
   private static String s_uriPrefix;


   /**
    * Set the URI prefix used for all Roles.  Only URIs computed after this
    * call use the new prefix.
    * 
    * @param prefix The URI prefix that all Roles will use
    */
   static void setUriPrefix( String prefix )
   {  
      // Static and shared by every Role. Roles built earlier keep their URIs; only later setLabel
      // calls read the new prefix.
      s_uriPrefix = prefix;
   }

   /**
    * Create the Syberia Factory role and place in it all the known Permissions.
    * @deprecated
    */
   @Deprecated
   static protected Role getNmxFactoryRole() {
      // Builds a new role on every call. Role has no equals, so roles from two calls stay distinct
      // in a set.
      Role nmxRole = new Role( "nmxFactory" );
      //populate with all the predefined Permissions
      Iterator<Permission> iterator = Permission.getAllInstances().iterator();
      // Visible and hidden permissions are both added, so this role holds every known permission.
      while ( iterator.hasNext() )
         nmxRole.addPermission( iterator.next() );
      //populate with Nmx only facing Permissions
      iterator = Permission.getHiddenInstances().iterator();
      while ( iterator.hasNext() )
         nmxRole.addPermission( iterator.next() );
      return nmxRole;
   }

   /**
    * Adds one Role for each subject typed as a Role, built from every triple about that subject.
    * User.populateModel resolves roles through the model, so this must run first.
    */
   static protected void populateModel(
            AuthorizationModel model, RdfModelReadOnly rdf )
   {
      // create a list of all triples that identifiy the
      // owner as being a role object
      Collection<Triple> roles =
         rdf.getCollectionWithPredicateObject(
            PredefinedTokens.RDF_TYPE, ROLE_TYPE_URI );

      // iterate all the roles found, creating role objects for them
      Iterator<Triple> iter = roles.iterator();
      while( iter.hasNext() ) {
         NmxField subject = iter.next().getSubjectField();
         // Get all the triples (with the current subject) that
         // can define a role object
         Collection<Triple> roleDescription =
            rdf.getCollectionWithSubject( subject );
         // if this group of triples (role description) is not empty,
         // one can presume that this is a valid role
         if ( !roleDescription.isEmpty() ) {
            model.addRole ( new Role( roleDescription ) );
         }
      }
   }

   /**
    * The role's URI is built from the parsed label.
    */
   private Role(Collection<Triple> aRoleDescription)
   {
      // Triples are read in collection order. With several label triples, the last one sets both
      // the original URI and the label. Permission URIs unknown to Permission.getInstance are
      // dropped.
      for (Triple triple : aRoleDescription)
      {
         NmxField predicate = triple.getPredicateField();
         // the object is the label, the subject is the role's original URI
         if ( PredefinedTokens.RDF_LABEL.equals( predicate ) ) {
            m_originalUri = triple.getSubject();
            setLabel( triple.getObject() );
         } 
         else if ( PredefinedTokens.DC_HAS_PART.equals( predicate ) ) {
            Permission permission =
               Permission.getInstance( triple.getObjectField() );
            if ( permission != null )
               addPermission( permission );
         }
      }
   }


   /**
    * Build a role with a blank set of permissions; its URI is derived
    * from the label.
    */
   public Role(String label)
   {
      // For a role made here, both URIs start equal; with no prefix the label "Field Ops" gives
      // "Field_Ops" for both.
      setLabel(label);
      m_originalUri = getUri();  // m_uri is based on the label
   }

   /**
    * Get the role's label. The label is a user readable identification
    * although it is not guaranteed to be unique.
    */
   public String getLabel() { return m_label; }

   /**
    * <p>Get the original URI for this role, as parsed from the RDF or
    * derived from the label at construction.
    *
    * @return The original URI for this role.
    */
   public String getOriginalUri()
   {  return  m_originalUri; }


   /**
    * <p>Get the URI derived from the label, prefixed by the URI prefix if one is set.
    *
    * @return URI of the role
    */
   public String getUri()
   {
      return  m_uri;
   }

   /**
    * Set the role's label.
    */
   public void setLabel(String label) {
      // Recomputes the derived URI but not the original URI, so a relabelled role reports
      // different values from getUri and getOriginalUri. A null label throws in cleanUriPart.
      m_label = label;
      if ( s_uriPrefix != null ) {
         m_uri = s_uriPrefix + cleanUriPart( getLabel() );
      }
      else {
         m_uri = cleanUriPart( getLabel() );
      }   
   }

   /**
    * Get the set of permissions associated with a role.
    */
   public Set<Permission> getPermissions() { return m_permissions; }
   
   /**
    * Add a permission to a role if not already assigned.
    */
   public void addPermission( Permission permission )
   {
      // A null permission is ignored, and adding a duplicate is a no-op because the set compares
      // permissions by identity.
      if( permission != null ) {
         m_permissions.add( permission );
      }
   }

   /**
    * Remove all permissions to this role.
    */
   public void clearPermissions()
   {
      m_permissions.clear();
   }

   /**
    * Remove a permission to a role.
    */
   public void removePermission( Permission permission )
   {
      if( permission != null &&
          m_permissions.contains( permission )) {
         m_permissions.remove( permission );
      }
   }

   /**
    * Get all the triples that represent the Role and its associations.
    */
   public Collection<Triple> getTriples() 
   {
      Iterator<Permission> iterator = getPermissions().iterator();
      Collection<Triple> triples = new ArrayList<Triple>();
      // The subject is the label-derived URI, not the original one, so a role read under some
      // other URI is written back under the derived URI.
      NmxField subject = NmxFieldFactory.loadResource( getUri() );

      // statement saying that the Role is of type Role
      triples.add ( 
            TripleFactory.triple( subject,
                  PredefinedTokens.RDF_TYPE, ROLE_TYPE_URI, false ));

      // statement saying that the Role has a label
      triples.add (
            TripleFactory.triple( subject,
                  PredefinedTokens.RDF_LABEL,
                  NmxFieldFactory.load( getLabel(), false ), true ) );

      // for all permisions of this role, write a statement saying the role
      // has that permision
      while ( iterator.hasNext() )
         triples.add (
            TripleFactory.triple( 
                  subject,  PredefinedTokens.DC_HAS_PART,
                  iterator.next().getUri(), false ));

      return triples;
   }

   public String toString() {
      StringBuilder buffer = new StringBuilder();
      Iterator<Permission> permIterator = getPermissions().iterator();
      buffer.append (
         "Role:[original URI='");
         buffer.append(getOriginalUri());
         buffer.append("', URI='");
         buffer.append(getUri());
         buffer.append("', label='");
         buffer.append(getLabel());
         buffer.append("', permissions={");
      // The first permission is written without a separator, giving "a, b" with no leading comma.
      // The order is whatever the HashSet yields.
      if ( permIterator.hasNext() )
         buffer.append( permIterator.next().getLabel() );
      while ( permIterator.hasNext() ) { 
         buffer.append( ", " );
         buffer.append( permIterator.next().getLabel() );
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
   private String cleanUriPart(String uri) {
     // Only spaces and slashes are replaced and other characters pass through, e.g. "Ops/Admin
     // Team" becomes "Ops_Admin_Team".
     uri = uri.replace( ' ', '_' );
     uri = uri.replace( '/', '_' );
     return uri;
   }
   
   private String m_originalUri = UNDEFINED;
   /**
    * Field initializers run before constructor bodies, so m_uri already holds "undefined" when
    * either constructor starts.
    */
   private String m_uri = m_originalUri;
   private String m_label = UNDEFINED;
   private final Set<Permission> m_permissions =
      new HashSet<Permission>();
}
