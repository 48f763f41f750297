package org.renvivel.oca.fits;

/**
 * Exception signalling an undefined value.
 */
public class UndefinedValueException extends Exception {

    /**
     * Serial version UID in order to deserialize successfully.
     */
    private static final long serialVersionUID = 9017138867203810490L;

    /**
     * Constructs a new <code>UndefinedValueException</code> with <code>null</code> as its error detail message.
     */
    public UndefinedValueException() {
        super();
    }

    /**
     * Constructs a new <code>UndefinedValueException</code> with the specified detail message.
     *
     * @param message the detail message
     */
    public UndefinedValueException(String message) {
        super(message);
    }

    /**
     * Constructs a new <code>UndefinedValueException</code> with the specified detail message and cause.
     *
     * @param message the detail message
     * @param cause   the cause
     */
    public UndefinedValueException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new <code>UndefinedValueException</code> with the specified cause and a detail message of
     * <code>(cause==null&nbsp;?&nbsp;null&nbsp;:&nbsp;cause.toString())</code>, which typically contains the class and
     * detail message of cause.
     *
     * @param cause the cause
     */
    public UndefinedValueException(Throwable cause) {
        super(cause);
    }
}
