/*
 * Returns a new empty SimpleRdfModel sized for the expected number of triples.
 */
package ca.syberia.rdf;

/**
 * Makes empty {@link RdfModel}s.
 */
public final class RdfModelFactory {

	private RdfModelFactory() {
	}

	public static RdfModel load(int expectedSize) {
		return new SimpleRdfModel(expectedSize);
	}
}
