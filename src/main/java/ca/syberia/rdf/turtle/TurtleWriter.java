/*
 * A Turtle RioWriter whose one-argument write passes a null base, so relative resources resolve
 * against the default base.
 */
package ca.syberia.rdf.turtle;

import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RioWriter;

import java.io.IOException;

import org.eclipse.rdf4j.rio.RDFFormat;

/**
 * Writes Turtle.
 */
public class TurtleWriter extends RioWriter {

	public TurtleWriter() {
		super(RDFFormat.TURTLE);
	}

	public byte[] write(RdfModelReadOnly model) throws IOException {
		return write(model, null);
	}
}
