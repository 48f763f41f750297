/*
 * Streams one archived file: builds the NGAS RETRIEVE GET from the inherited fields and returns
 * the body of the first 200 response. Redirects are followed by hand, because the shared client
 * has automatic redirects off. Nothing is written to disk, and the caller owns the stream.
 */
package org.renvivel.util.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

/**
 * A <code>RetrieveStreamTask</code> downloads a file from a given NGAS http node based on the file id passed.
 * The <code>call()</code> will return the <code>InputStream</code> of the downloaded content
 *
 */
public class RetrieveStreamTask extends RetrieveTask implements Callable<InputStream>  {

    /** The logger handler */
    static final Logger logger = Logger.getLogger(RetrieveStreamTask.class);
    
    /**
     * The constructor
     * 
     * @param httpClient
     * @param host
     * @param fileId
     * @param hotfly
     * @param irafKeywords
     */
    public RetrieveStreamTask(final HttpClient httpClient, 
            final NgasHost host, final String fileId, final boolean hotfly, final boolean irafKeywords) {
        super(httpClient, host, fileId, hotfly, irafKeywords);       
    }

    @Override
    public InputStream call() throws Exception {
        logger.info("Downloading file " + fileId);
        HttpGet get = prepareHttpCall();
        try {
            int i = 0;
            while (true) {
                try {
                    HttpResponse response = httpClient.execute(get);
                    // A non-200 response is passed to NgasFileResponseHandler, built with no
                    // download directory. The catch below casts any HttpResponseException to
                    // NgasRedirectResponseException to read its location.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        new NgasFileResponseHandler(null, false).handleResponse(response);
                    }
                    // The open response body; the caller must close it to release the pooled
                    // connection.
                    return response.getEntity().getContent();
                } catch (HttpResponseException e) {
                    // The first redirect sets i to 1 and the second to 2, and both are followed
                    // with a fresh GET. A third reaches 3 and fails, so at most three requests are
                    // sent.
                    i++;
                    String newLocation = ((NgasRedirectResponseException)e).getRedirectLocation();
                    get = new HttpGet(newLocation);
                    if (i == 3) {
                        throw new ArchiveException("Maximum number of redirections (3) reached");
                    }
                }
            }
        } catch (ClientProtocolException e) {
            throw new ArchiveException(e);
        } catch (IOException e) {
            throw new ArchiveException(e);
        }
    }
}
