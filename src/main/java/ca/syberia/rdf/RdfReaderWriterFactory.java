/*
 * Maps a media type to an RDF4J format and wraps it in a new RioReader or RioWriter. An unknown or
 * null type gives null rather than an exception.
 */
package ca.syberia.rdf;

import ca.syberia.field.PredefinedTokens;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.rdf4j.rio.RDFFormat;

/**
 * Gives the reader and the writer of an RDF media type: Turtle, RDF/XML, binary RDF and binary RDF
 * blocks.
 */
public final class RdfReaderWriterFactory {

	private static final Map<String, RDFFormat> FORMATS = new HashMap<String, RDFFormat>();
	static {
		FORMATS.put(PredefinedTokens.MEDIA_TYPE_TURTLE.getString(), RDFFormat.TURTLE);
		FORMATS.put(PredefinedTokens.MEDIA_TYPE_RDF_XML.getString(), RDFFormat.RDFXML);
		FORMATS.put(PredefinedTokens.MEDIA_TYPE_BRDF.getString(), RDFFormat.BINARY);
		// Both binary media types map to the same binary format, so they are read and written the
		// same way.
		FORMATS.put(PredefinedTokens.MEDIA_TYPE_BRDF_BLOCK.getString(), RDFFormat.BINARY);
	}

	private RdfReaderWriterFactory() {
	}

	public static RdfReader getReader(String mediaType) {
		RDFFormat format = getFormat(mediaType);
		return format != null ? new RioReader(format) : null;
	}

	public static RdfWriter getWriter(String mediaType) {
		RDFFormat format = getFormat(mediaType);
		return format != null ? new RioWriter(format) : null;
	}

	public static boolean isRdfContentType(String mediaType) {
		return getFormat(mediaType) != null;
	}

	private static RDFFormat getFormat(String mediaType) {
		if (mediaType == null) {
			return null;
		}
		// The type is trimmed and lowercased with the root locale before lookup, so " TEXT/Turtle
		// " finds Turtle.
		return FORMATS.get(mediaType.trim().toLowerCase(Locale.ROOT));
	}
}
