/*
 * Static makers of NmxString fields: loadResource and loadLiteral fix the kind, load takes it as a
 * flag.
 */
package ca.syberia.field;

/**
 * Makes {@link NmxField}s.
 */
public final class NmxFieldFactory {

	private NmxFieldFactory() {
	}

	public static NmxField loadResource(String uri) {
		return NmxString.get(uri, true);
	}

	public static NmxField loadLiteral(String value) {
		return NmxString.get(value, false);
	}

	public static NmxField load(String string, boolean isResource) {
		return NmxString.get(string, isResource);
	}
}
