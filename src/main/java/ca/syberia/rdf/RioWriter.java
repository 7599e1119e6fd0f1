/*
 * Serializes a model with a Rio writer into a byte array, in the model's triple order, resolving
 * relative resources against the base or the default one. A base that is not a valid IRI, or a Rio
 * failure, is rethrown as IOException.
 */
package ca.syberia.rdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.rdf4j.common.exception.RDF4JException;
import org.eclipse.rdf4j.common.net.ParsedIRI;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.Rio;

/**
 * An {@link RdfWriter} that hands the writing on to an RDF4J Rio writer.
 */
public class RioWriter implements RdfWriter {

	private final RDFFormat m_format;

	protected RioWriter(RDFFormat format) {
		m_format = format;
	}

	@Override
	public byte[] write(RdfModelReadOnly model, String base) throws IOException {
		String writeBase = RioMapping.baseOrDefault(base);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Parsed once and reused to resolve every relative subject, predicate and object.
			ParsedIRI baseIri = new ParsedIRI(writeBase);
			RDFWriter writer = Rio.createWriter(m_format, out, writeBase);
			writer.startRDF();
			for (Triple triple : model.getTriples()) {
				writer.handleStatement(RioMapping.toStatement(triple, baseIri));
			}
			writer.endRDF();
		} catch (URISyntaxException | RDF4JException e) {
			throw new IOException(e.getMessage(), e);
		}
		return out.toByteArray();
	}
}
