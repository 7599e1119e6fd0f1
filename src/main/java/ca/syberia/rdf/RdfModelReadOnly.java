/*
 * Queries over a triple set: all triples, the triples matching a subject or a predicate–object
 * pair, the distinct subjects of such matches, and a sub-model for one subject.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * A set of triples that can be searched.
 */
public interface RdfModelReadOnly {

	Collection<Triple> getTriples();

	Collection<Triple> getCollectionWithSubject(NmxField subject);

	Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object);

	Collection<NmxField> getSubjectsWithPredicateObject(NmxField predicate, NmxField object);

	RdfModelReadOnly getWithSubject(NmxField subject);
}
