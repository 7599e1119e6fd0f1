/*
 * Constants built once when the class loads: RDF and Dublin Core resources, and permission and
 * local-authentication-mode resources, each made by appending a name to a shared prefix. It also
 * holds the RDF media types, which are literals rather than resources.
 */
package ca.syberia.field;

/**
 * Well known resources and the RDF media types.
 */
public final class PredefinedTokens {

	/**
	 * Every permission and authentication-mode URI derives from this prefix, so changing it
	 * changes all six.
	 */
	private static final String NMX = "http://nmx.ca/05/";
	/**
	 * Example: this prefix plus "configureSecurity" gives NMX_PERMISSION_CONFIGURE_SECURITY.
	 */
	private static final String NMX_PERMISSION = NMX + "permission/";
	private static final String NMX_LOCALAUTHENTICATIONMODE = NMX + "localAuthenticationMode/";

	public static final NmxField RDF_TYPE =
			NmxFieldFactory.loadResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
	public static final NmxField RDF_LABEL =
			NmxFieldFactory.loadResource("http://www.w3.org/2000/01/rdf-schema#label");
	public static final NmxField DC_HAS_PART =
			NmxFieldFactory.loadResource("http://purl.org/dc/terms/hasPart");

	public static final NmxField NMX_PERMISSION_CONFIGURE_SECURITY =
			NmxFieldFactory.loadResource(NMX_PERMISSION + "configureSecurity");
	public static final NmxField NMX_PERMISSION_CONFIGURE_SYSTEM =
			NmxFieldFactory.loadResource(NMX_PERMISSION + "configureSystem");
	public static final NmxField NMX_PERMISSION_CONFIGURE_NMXSETTINGS =
			NmxFieldFactory.loadResource(NMX_PERMISSION + "configureNmxSettings");

	public static final NmxField NMX_LOCALAUTHENTICATIONMODE_STANDARD =
			NmxFieldFactory.loadResource(NMX_LOCALAUTHENTICATIONMODE + "standard");
	public static final NmxField NMX_LOCALAUTHENTICATIONMODE_AUTOMATIC =
			NmxFieldFactory.loadResource(NMX_LOCALAUTHENTICATIONMODE + "automatic");
	public static final NmxField NMX_LOCALAUTHENTICATIONMODE_QUICKLOGIN =
			NmxFieldFactory.loadResource(NMX_LOCALAUTHENTICATIONMODE + "quickLogin");

	/**
	 * The reader/writer factory keys its format map on these strings and lowercases its input
	 * before the lookup, so they must stay lowercase to be found.
	 */
	public static final NmxField MEDIA_TYPE_TURTLE = NmxFieldFactory.loadLiteral("text/turtle");
	public static final NmxField MEDIA_TYPE_RDF_XML = NmxFieldFactory.loadLiteral("application/rdf+xml");
	public static final NmxField MEDIA_TYPE_BRDF = NmxFieldFactory.loadLiteral("application/x-binary-rdf");
	public static final NmxField MEDIA_TYPE_BRDF_BLOCK =
			NmxFieldFactory.loadLiteral("application/x-binary-rdf-block");

	private PredefinedTokens() {
	}
}
