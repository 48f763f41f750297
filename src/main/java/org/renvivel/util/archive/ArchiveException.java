/*
 * Carries an archive failure either as a plain message or as the lower-level exception that caused
 * it.
 */
package org.renvivel.util.archive;

/**
 * Thrown when an archive operation fails.
 */
public class ArchiveException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArchiveException(final String message) {
        super(message);
    }

    public ArchiveException(final Throwable cause) {
        super(cause);
    }
}
