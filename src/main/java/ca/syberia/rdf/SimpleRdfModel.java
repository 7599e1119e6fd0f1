/*
 * Keeps triples in a LinkedHashSet, so insertion order is kept and a triple equal to one already
 * held is dropped. Each query scans every triple and returns a new collection. getTriples returns
 * a read-only view of the live set.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class SimpleRdfModel implements RdfModel {

	private final Set<Triple> m_triples;

	SimpleRdfModel(int expectedSize) {
		// Sized so that expectedSize entries fit under the default 0.75 load factor: 48 gives
		// 48*4/3+1 = 65, and small sizes get at least 16.
		m_triples = new LinkedHashSet<Triple>(Math.max(16, expectedSize * 4 / 3 + 1));
	}

	@Override
	public void addTriple(Triple triple) {
		m_triples.add(triple);
	}

	@Override
	public Collection<Triple> getTriples() {
		return Collections.unmodifiableCollection(m_triples);
	}

	@Override
	public Collection<Triple> getCollectionWithSubject(NmxField subject) {
		List<Triple> answer = new ArrayList<Triple>();
		for (Triple triple : m_triples) {
			if (triple.getSubjectField().equals(subject)) {
				answer.add(triple);
			}
		}
		return answer;
	}

	@Override
	public Collection<Triple> getCollectionWithPredicateObject(NmxField predicate, NmxField object) {
		List<Triple> answer = new ArrayList<Triple>();
		for (Triple triple : m_triples) {
			if (triple.getPredicateField().equals(predicate) && triple.getObjectField().equals(object)) {
				answer.add(triple);
			}
		}
		return answer;
	}

	@Override
	public Collection<NmxField> getSubjectsWithPredicateObject(NmxField predicate, NmxField object) {
		// A set, so a subject found in several matching triples appears once, in first-seen order.
		Set<NmxField> answer = new LinkedHashSet<NmxField>();
		for (Triple triple : getCollectionWithPredicateObject(predicate, object)) {
			answer.add(triple.getSubjectField());
		}
		return answer;
	}

	@Override
	public RdfModelReadOnly getWithSubject(NmxField subject) {
		Collection<Triple> triples = getCollectionWithSubject(subject);
		// Copies the matches into a new model; triples added to this model later do not appear in
		// it.
		SimpleRdfModel answer = new SimpleRdfModel(triples.size());
		for (Triple triple : triples) {
			answer.addTriple(triple);
		}
		return answer;
	}
}
