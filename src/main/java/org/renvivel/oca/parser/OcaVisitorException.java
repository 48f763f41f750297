package org.renvivel.oca.parser;

/**
 * Checked exception thrown by the OcaParserVisitor methods; callers must catch it or declare it.
 */
public class OcaVisitorException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 3529418216029892858L;

	/**
	 * Default constructor.
	 */
	public OcaVisitorException() {
		super();
	}

	/**
	 * Constructs an OcaVisitorException with the specified detail message.
	 * 
	 * @param msg
	 *            the detail message.
	 */
	public OcaVisitorException(String msg) {
		super(msg);
	}

	/**
	 * Construct an OcaVisitorException with the specified detail message and nested
	 * exception.
	 * 
	 * @param msg
	 *            the detail message
	 * @param cause
	 *            the nested exception
	 */
	public OcaVisitorException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Construct an OcaVisitorException with the nested exception.
	 * 
	 * @param cause
	 *            the nested exception
	 */
	public OcaVisitorException(Throwable cause) {
		super(cause);
	}
}
