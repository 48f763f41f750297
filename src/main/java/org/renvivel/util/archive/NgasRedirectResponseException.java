package org.renvivel.util.archive;

import org.apache.http.client.HttpResponseException;

/**
 * Thrown when an NGAS node answers with a redirect to the node that holds the file.
 */
public class NgasRedirectResponseException extends HttpResponseException {

    private static final long serialVersionUID = 1L;

    /** The location to follow */
    private final String redirectLocation;

    public NgasRedirectResponseException(final int statusCode, final String reasonPhrase,
            final String redirectLocation) {
        super(statusCode, reasonPhrase);
        // Null when the response had no Location header.
        this.redirectLocation = redirectLocation;
    }

    public String getRedirectLocation() {
        return redirectLocation;
    }
}
