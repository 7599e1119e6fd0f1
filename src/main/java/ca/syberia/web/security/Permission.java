package ca.syberia.web.security;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The user is authorized to perform special actions within the Paqlink
 * web application. Individual user-accounts are given a set of one
 * or more instances of this class (i.e. a collection of permissions)
 * that the user may perform or use in the UI.
 *
 */
public class Permission
{
   private static final String URI_EXTENSION = "permission/";

   /**
    * These constants must stay declared above the static block, which calls getUri() on each of
    * them; a constant still null at that point would throw while the class initializes.
    */
   public static final Permission CONFIGURE_SECURITY =
      new Permission(
         PredefinedTokens.NMX_PERMISSION_CONFIGURE_SECURITY,
         "Configure the Security Settings"
         );

   public static final Permission CONFIGURE_SYSTEM =
      new Permission(
         PredefinedTokens.NMX_PERMISSION_CONFIGURE_SYSTEM,
         "Configure the System"
         );

   public static final Permission COMMAND_SENSOR =
      new Permission("commandSensor", "Send Sensor Commands");

   public static final Permission DOWNLOAD_LOGS =
      new Permission("downloadLogs", "Download System Logs");

   public static final Permission DOWNLOAD_SEISMIC =
      new Permission("downloadSeismic", "Download Seismic Data");

   public static final Permission DOWNLOAD_SOH =
      new Permission("downloadSOH", "Download SOH Data");

   public static final Permission RESTART =
      new Permission("restart", "Restart the System");

   public static final Permission UPGRADE =
      new Permission("upgrade", "Install Upgrades");

   public static final Permission USER_MAINTENANCE =
      new Permission("userMaintenance", "Maintain User Access");

   public static final Permission UPLOAD_CONFIG =
      new Permission("uploadConfig", "Upload Configuration Data");

   /*
    * permission to configure syberia specific settings.
    */
   public static final Permission CONFIGURE_NMX_SETTINGS =
           new Permission(
              PredefinedTokens.NMX_PERMISSION_CONFIGURE_NMXSETTINGS,
              "Configure Syberia Settings"
              );


   /**
    * Keyed by permission URI, so a second entry with the same URI would replace the first. Only
    * the private constructors create permissions, so sets of them work by identity without equals
    * or hashCode.
    */
   private static final Map<NmxField, Permission> INSTANCES = new HashMap<>();
   private static final Map<NmxField, Permission> HIDDEN_INSTANCES = new HashMap<>();
   static {
      INSTANCES.put(CONFIGURE_SECURITY.getUri(), CONFIGURE_SECURITY);
      INSTANCES.put(CONFIGURE_SYSTEM.getUri(), CONFIGURE_SYSTEM);
      INSTANCES.put(COMMAND_SENSOR.getUri(), COMMAND_SENSOR);
      INSTANCES.put(DOWNLOAD_LOGS.getUri(), DOWNLOAD_LOGS);
      INSTANCES.put(DOWNLOAD_SEISMIC.getUri(), DOWNLOAD_SEISMIC);
      INSTANCES.put(DOWNLOAD_SOH.getUri(), DOWNLOAD_SOH);
      INSTANCES.put(RESTART.getUri(), RESTART);
      INSTANCES.put(UPGRADE.getUri(), UPGRADE);
      INSTANCES.put(USER_MAINTENANCE.getUri(), USER_MAINTENANCE);
      INSTANCES.put(UPLOAD_CONFIG.getUri(), UPLOAD_CONFIG);

      //Only Nmx Factory user can see complete list of permissions
      HIDDEN_INSTANCES.put(CONFIGURE_NMX_SETTINGS.getUri(), CONFIGURE_NMX_SETTINGS);
   }

   /**
    * A live view of the visible permissions; the hidden ones are not included.
    */
   public static Collection<Permission> getAllInstances() {
      return INSTANCES.values();
   }
   public static Collection<Permission> getHiddenInstances() {
     return HIDDEN_INSTANCES.values();
  }

   /**
    * Visible permissions are searched before hidden ones. An unknown URI gives null, which callers
    * skip.
    */
   public static Permission getInstance(NmxField uri) {
      Permission permission = INSTANCES.get(uri);
      if (permission != null) {
         return permission;
      }
      return HIDDEN_INSTANCES.get(uri);
   }

   /**
    * Permission name built from "http://nmx.ca/05/permission/" + the parameter
    */
   private Permission(String uriSuffix, String label) {
      m_uri = NmxString.get("http://nmx.ca/05/" + URI_EXTENSION + uriSuffix,true);
      m_label = label;
   }

   /**
    * Constructor when the uri is already built
    */
   private Permission(NmxField uri, String label) {
      m_uri = uri;
      m_label = label;
   }


   /**
    * Get the user readable description of the permission.
    */
   public String getLabel() { return m_label; }

   /**
    * <p>Get the unique URI representing this permission.
    * @return URI of the permission
    */
   public NmxField getUri() { return m_uri; }

   public String toString() {
      return "Permission:[URI='"+ getUri() + "', label='" + getLabel() + "']";
   }

   private final String m_label;
   private final NmxField m_uri;
}
