package ca.syberia.rdf;

import java.io.IOException;

/**
 * Writes a model in one RDF format. Relative resources resolve against the base, or against a
 * default base when the base is null.
 */
public interface RdfWriter {

	/**
	 * The whole output is returned as one array.
	 */
	byte[] write(RdfModelReadOnly model, String base) throws IOException;
}
