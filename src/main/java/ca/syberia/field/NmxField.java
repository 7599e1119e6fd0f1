package ca.syberia.field;

/**
 * A value of an RDF statement: a resource (a URI) or a literal. Two fields are equal when their
 * strings and their kinds are equal; {@link #toString()} gives the string.
 */
public interface NmxField {

	/**
	 * This is the URI or the literal text, the same string that toString gives.
	 */
	String getString();

	boolean isResource();
}
