package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;

/**
 * Makes {@link Triple}s. The subject and the predicate are resources; the object is a literal
 * when objectIsLiteral is true and a resource otherwise, whatever the kind of the field given.
 */
public final class TripleFactory {

	private TripleFactory() {
	}

	public static Triple triple(NmxField subject, NmxField predicate, NmxField object,
			boolean objectIsLiteral) {
		// Only the strings are taken. The kinds of the given fields are ignored.
		return triple(subject.getString(), predicate.getString(), object.getString(), objectIsLiteral);
	}

	public static Triple triple(String subject, String predicate, String object, boolean objectIsLiteral) {
		// The subject and predicate are always resources, including "_:" blank node ids.
		return new Triple(NmxString.get(subject, true), NmxString.get(predicate, true),
				NmxString.get(object, !objectIsLiteral));
	}
}
