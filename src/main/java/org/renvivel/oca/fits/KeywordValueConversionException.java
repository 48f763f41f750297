/*
 * Checked exception offering the four standard Exception constructors and holding no state of its
 * own.
 */
package org.renvivel.oca.fits;

public class KeywordValueConversionException extends Exception {

    private static final long serialVersionUID = 5349434891205099990L;

    public KeywordValueConversionException() {
    }

    public KeywordValueConversionException(String message) {
        super(message);
    }

    public KeywordValueConversionException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeywordValueConversionException(Throwable cause) {
        super(cause);
    }
}
