package ca.syberia.rdf;

/**
 * A set of triples that can be added to.
 */
public interface RdfModel extends RdfModelReadOnly {

	/**
	 * Adding a triple equal to one already held leaves the model unchanged.
	 */
	void addTriple(Triple triple);
}
