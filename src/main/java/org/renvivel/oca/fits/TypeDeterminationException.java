/*
 * Checked exception thrown by TypedHeaderCard when a card's value is not null, nan, a string, T,
 * F, an integer or a float, so no value type fits.
 */
package org.renvivel.oca.fits;

public class TypeDeterminationException extends Exception {

	private static final long serialVersionUID = -268010697210086362L;

	public TypeDeterminationException() {
	}

	/**
	 * @param message
	 */
	public TypeDeterminationException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public TypeDeterminationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public TypeDeterminationException(Throwable cause) {
		super(cause);
	}
}
