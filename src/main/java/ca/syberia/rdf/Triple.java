/*
 * An immutable holder of three fields. Equality and hash cover all three, including each field's
 * kind, which is what lets the model's set drop duplicates. getSubject and getObject return only
 * the strings.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

/**
 * One RDF statement: subject, predicate and object. Made by {@link TripleFactory}.
 */
public final class Triple {

	private final NmxField m_subject;
	private final NmxField m_predicate;
	private final NmxField m_object;

	/**
	 * No null check: a null field fails later, in equals or hashCode.
	 */
	Triple(NmxField subject, NmxField predicate, NmxField object) {
		m_subject = subject;
		m_predicate = predicate;
		m_object = object;
	}

	public String getSubject() {
		return m_subject.getString();
	}

	public String getObject() {
		return m_object.getString();
	}

	public NmxField getSubjectField() {
		return m_subject;
	}

	public NmxField getPredicateField() {
		return m_predicate;
	}

	public NmxField getObjectField() {
		return m_object;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Triple)) {
			return false;
		}
		Triple triple = (Triple) other;
		return m_subject.equals(triple.m_subject) && m_predicate.equals(triple.m_predicate)
				&& m_object.equals(triple.m_object);
	}

	@Override
	public int hashCode() {
		return (m_subject.hashCode() * 31 + m_predicate.hashCode()) * 31 + m_object.hashCode();
	}
}
