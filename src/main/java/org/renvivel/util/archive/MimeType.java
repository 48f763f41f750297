package org.renvivel.util.archive;

/**
 * The mime types sent to NGAS; <code>toString()</code> gives the HTTP content type.
 */
public enum MimeType {

    /** NGAS chooses the mime type from the file name */
    AUTO("application/x-auto"),

    /** Plain bytes */
    OCTET_STREAM("application/octet-stream");

    private final String contentType;

    private MimeType(final String contentType) {
        this.contentType = contentType;
    }

    /**
     * Lets the constant stand wherever a content type string is needed; name() still gives AUTO or
     * OCTET_STREAM.
     */
    @Override
    public String toString() {
        return contentType;
    }
}
