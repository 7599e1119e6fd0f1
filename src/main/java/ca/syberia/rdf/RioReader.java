/*
 * Parses a byte stream or a character reader with a Rio parser of the given format, adding each
 * statement to a new model as a Triple. Rio failures are rethrown as IOException. The parser
 * always gets a base, the default one when none is given. The handler gets the caller's base, so a
 * null base makes IRIs under the default come back relative.
 */
package ca.syberia.rdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.eclipse.rdf4j.common.exception.RDF4JException;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.eclipse.rdf4j.rio.helpers.BasicParserSettings;

/**
 * An {@link RdfReader} that hands the parsing on to an RDF4J Rio parser.
 */
public class RioReader implements RdfReader {

	private final RDFFormat m_format;

	protected RioReader(RDFFormat format) {
		m_format = format;
	}

	@Override
	public RdfModel read(InputStream in, String base) throws IOException {
		// 64 only sizes the set at the start; the model grows past it.
		RdfModel model = RdfModelFactory.load(64);
		try {
			createParser(model, base).parse(in, RioMapping.baseOrDefault(base));
		} catch (RDF4JException e) {
			throw new IOException(e.getMessage(), e);
		}
		return model;
	}

	protected RdfModel read(Reader in, String base) throws IOException {
		RdfModel model = RdfModelFactory.load(64);
		try {
			createParser(model, base).parse(in, RioMapping.baseOrDefault(base));
		} catch (RDF4JException e) {
			throw new IOException(e.getMessage(), e);
		}
		return model;
	}

	private RDFParser createParser(final RdfModel model, final String base) {
		RDFParser parser = Rio.createParser(m_format);
		// Keeps the blank-node ids found in the input, so "_:" resources read here carry the
		// source's labels.
		parser.getParserConfig().set(BasicParserSettings.PRESERVE_BNODE_IDS, true);
		parser.setRDFHandler(new AbstractRDFHandler() {
			@Override
			public void handleStatement(Statement statement) {
				model.addTriple(RioMapping.toTriple(statement, base));
			}
		});
		return parser;
	}
}
