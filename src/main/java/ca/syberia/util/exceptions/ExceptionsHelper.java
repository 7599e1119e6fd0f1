package ca.syberia.util.exceptions;

import java.io.IOException;

/**
 * Helpers for exceptions that are not expected.
 */
public final class ExceptionsHelper {

	private ExceptionsHelper() {
	}

	/**
	 * Rethrows an unchecked exception as it is, and a checked one wrapped in an unchecked one.
	 */
	public static void expectNoCheckedExceptions(Exception exception) {
		// Never returns normally; it always throws.
		expectNoCheckedExceptionsFromThrowable(exception);
	}

	/**
	 * Rethrows an unchecked exception or an error as it is, and a checked exception wrapped in an
	 * unchecked one.
	 */
	public static void expectNoCheckedExceptionsFromThrowable(Throwable throwable) {
		if (throwable instanceof RuntimeException) {
			throw (RuntimeException) throwable;
		}
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		// Checked exceptions and other non-Error throwables land here, kept as the cause. A null
		// throwable also lands here, with no cause.
		throw new IllegalStateException("Unexpected checked exception: " + throwable, throwable);
	}

	public static IOException createIOWithCause(String message, Throwable cause) {
		return new IOException(message, cause);
	}
}
