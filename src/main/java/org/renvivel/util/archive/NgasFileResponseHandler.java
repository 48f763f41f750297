/*
 * Turns an NGAS HTTP response into a local file. Only a 200 answer is saved. Any redirect status
 * becomes an NgasRedirectResponseException carrying the Location value. Any other status becomes a
 * ClientProtocolException with the body text. The saved file takes the Content-Disposition
 * filename parameter inside the download directory, and an existing file is refused unless
 * overwrite was set.
 */
package org.renvivel.util.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Writes the file an NGAS node sends to the download directory, under the file name given in the
 * Content-Disposition header. A redirect is thrown as a <code>NgasRedirectResponseException</code>.
 */
public class NgasFileResponseHandler implements ResponseHandler<File> {

    /** The local download directory */
    private final String downloadDir;

    /** Should the file be overwritten if already exists? */
    private final boolean overwrite;

    public NgasFileResponseHandler(final String downloadDir, final boolean overwrite) {
        this.downloadDir = downloadDir;
        this.overwrite = overwrite;
    }

    @Override
    public File handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        // Only SC_OK falls through to the saving code below; every other branch throws, so nothing
        // is written for an error or a redirect.
        switch (statusCode) {
        case HttpStatus.SC_OK:
            break;
        case HttpStatus.SC_MOVED_PERMANENTLY:
        case HttpStatus.SC_MOVED_TEMPORARILY:
        case HttpStatus.SC_SEE_OTHER:
        case HttpStatus.SC_TEMPORARY_REDIRECT:
            Header location = response.getFirstHeader("Location");
            // The body is consumed before throwing so the connection can be reused, and a missing
            // Location header gives a null location rather than an error.
            EntityUtils.consume(response.getEntity());
            throw new NgasRedirectResponseException(statusCode,
                    response.getStatusLine().getReasonPhrase(), location == null ? null : location.getValue());
        default:
            // A response with no entity gives an empty message; otherwise the body is appended,
            // e.g. "404 Not Found <body text>".
            String message = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            throw new ClientProtocolException(statusCode + " " + response.getStatusLine().getReasonPhrase() + " " + message);
        }
        // Without a filename parameter there is no name to save under, so the response is rejected
        // before any file is created.
        String filename = getFilename(response);
        if (filename == null) {
            throw new ClientProtocolException("No file name in the Content-Disposition header");
        }
        File file = new File(downloadDir, filename);
        // The existence check comes before the copy, so REPLACE_EXISTING below only takes effect
        // when overwrite is true.
        if (file.exists() && !overwrite) {
            throw new IOException("File " + file.getAbsolutePath() + " already exists");
        }
        try (InputStream in = response.getEntity().getContent()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * @return the filename parameter of the Content-Disposition header, or null
     */
    private String getFilename(final HttpResponse response) {
        Header header = response.getFirstHeader("Content-Disposition");
        if (header != null) {
            // The first header element with a filename parameter wins; e.g. attachment;
            // filename="a.fits" gives a.fits.
            for (HeaderElement element : header.getElements()) {
                NameValuePair filename = element.getParameterByName("filename");
                if (filename != null) {
                    return filename.getValue();
                }
            }
        }
        return null;
    }
}
