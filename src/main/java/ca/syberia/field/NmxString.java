/*
 * Holds a string and a resource flag, rejecting a null string at construction. Equality and hash
 * use both, so a resource and a literal with the same text differ.
 */
package ca.syberia.field;

import java.util.Objects;

/**
 * An {@link NmxField} held as a string.
 */
public final class NmxString implements NmxField {

	private final String m_string;
	private final boolean m_resource;

	private NmxString(String string, boolean isResource) {
		m_string = Objects.requireNonNull(string, "string");
		m_resource = isResource;
	}

	public static NmxString get(String string, boolean isResource) {
		return new NmxString(string, isResource);
	}

	@Override
	public String getString() {
		return m_string;
	}

	@Override
	public boolean isResource() {
		return m_resource;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Only NmxString instances can be equal to this one.
		if (!(other instanceof NmxString)) {
			return false;
		}
		NmxString field = (NmxString) other;
		return m_resource == field.m_resource && m_string.equals(field.m_string);
	}

	@Override
	public int hashCode() {
		// Example: for the same string, a literal hashes to h*31 and a resource to h*31+1.
		return m_string.hashCode() * 31 + (m_resource ? 1 : 0);
	}

	@Override
	public String toString() {
		return m_string;
	}
}
