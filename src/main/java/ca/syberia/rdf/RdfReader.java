package ca.syberia.rdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a model from a stream in one RDF format. Relative IRIs resolve against the base; with a
 * null base they resolve against a default base and come back relative.
 */
public interface RdfReader {

	/**
	 * Parse failures come back as IOException.
	 */
	RdfModel read(InputStream in, String base) throws IOException;
}
