/*
 * Checked exception thrown by OCAFileFactory when a header card's type code is outside UNDEFINED
 * to FLOAT; the factory catches it and lists that file as skipped.
 */
package org.renvivel.oca.fits;

public class TypedHeaderCardException extends Exception {

	private static final long serialVersionUID = -1076731784076723796L;

	public TypedHeaderCardException() {
	}

	/**
	 * @param message
	 */
	public TypedHeaderCardException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public TypedHeaderCardException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public TypedHeaderCardException(Throwable cause) {
		super(cause);
	}
}
