/*
 * Converts RDF4J statements to Triples and back. A blank node becomes a resource whose string
 * starts with "_:", an IRI becomes a resource, and any other value becomes a literal. When reading
 * with a null base, IRIs under DEFAULT_BASE lose that prefix. When writing, a resource string with
 * no scheme is resolved against the base, so a relative resource survives a round trip.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;

import java.util.regex.Pattern;

import org.eclipse.rdf4j.common.net.ParsedIRI;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

final class RioMapping {

	static final String DEFAULT_BASE = "http://base.invalid/";

	private static final String BLANK_NODE_PREFIX = "_:";
	/**
	 * A scheme followed by a colon marks an absolute IRI: "urn:x" matches, "a/b" does not.
	 */
	private static final Pattern ABSOLUTE_IRI = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");
	private static final ValueFactory VALUES = SimpleValueFactory.getInstance();

	private RioMapping() {
	}

	static String baseOrDefault(String base) {
		return base != null ? base : DEFAULT_BASE;
	}

	static Triple toTriple(Statement statement, String base) {
		// Relativizing happens only when the base is null; with a base given, IRIs are kept
		// absolute.
		String relativeTo = base == null ? DEFAULT_BASE : null;
		return new Triple(toField(statement.getSubject(), relativeTo),
				toField(statement.getPredicate(), relativeTo), toField(statement.getObject(), relativeTo));
	}

	static Statement toStatement(Triple triple, ParsedIRI base) {
		// The predicate goes straight to toIri because RDF forbids a blank-node predicate; the
		// subject and object may be blank nodes.
		return VALUES.createStatement(toResource(triple.getSubject(), base),
				toIri(triple.getPredicateField().getString(), base), toValue(triple.getObjectField(), base));
	}

	private static NmxField toField(Value value, String relativeTo) {
		if (value.isBNode()) {
			return NmxString.get(BLANK_NODE_PREFIX + ((BNode) value).getID(), true);
		}
		if (value.isIRI()) {
			String iri = value.stringValue();
			// Example: with a null base, an IRI equal to DEFAULT_BASE followed by "foo" comes back
			// as the resource "foo".
			if (relativeTo != null && iri.startsWith(relativeTo)) {
				iri = iri.substring(relativeTo.length());
			}
			return NmxString.get(iri, true);
		}
		// A literal is kept as its string value only, and toValue writes it back as a plain string
		// literal.
		return NmxString.get(value.stringValue(), false);
	}

	private static Value toValue(NmxField field, ParsedIRI base) {
		if (field.isResource()) {
			return toResource(field.getString(), base);
		}
		return VALUES.createLiteral(field.getString());
	}

	private static Resource toResource(String resource, ParsedIRI base) {
		if (resource.startsWith(BLANK_NODE_PREFIX)) {
			return VALUES.createBNode(resource.substring(BLANK_NODE_PREFIX.length()));
		}
		return toIri(resource, base);
	}

	private static IRI toIri(String iri, ParsedIRI base) {
		if (ABSOLUTE_IRI.matcher(iri).find()) {
			return VALUES.createIRI(iri);
		}
		return VALUES.createIRI(base.resolve(iri));
	}
}
