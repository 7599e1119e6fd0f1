/*
 * A Turtle RioReader whose one-argument read passes a null base, so IRIs under the default base
 * come back relative.
 */
package ca.syberia.rdf.turtle;

import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RioReader;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.rdf4j.rio.RDFFormat;

/**
 * Reads Turtle.
 */
public class TurtleReader extends RioReader {

	public TurtleReader() {
		super(RDFFormat.TURTLE);
	}

	public RdfModel read(Reader in) throws IOException {
		return read(in, null);
	}
}
