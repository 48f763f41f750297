package org.renvivel.util.archive;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;

/**
 * An abstract class representing a generic NGAS retrieve stream/file operation
 * 
 */
public abstract class RetrieveTask {

    /** CONSTANTS for on-the-fly processing options */
    protected static final String NGAS_HEADONFLY_PLUGIN = "ngamsHeaderOnTheFlyDppi";
    /**
     * Passed as processing_pars, and only when hot-fly processing is also requested.
     */
    protected static final String ADD_IRAF_KEYWORDS = "add_iraf_keywords";

    /** the http client connection */
    protected HttpClient httpClient;

    /** The host from which to download the file */
    protected NgasHost host;

    /** The file id to download */
    protected String fileId;

    /** Is the hotfly processing is enabled? */
    protected boolean hotflyEnabled;

    /** Should the iraf keywords be added in case of on-the-fly processing? */
    protected boolean addIrafKeywords;

    /**
     * The constructor
     * 
     * @param httpClient
     * @param host
     * @param fileId
     * @param hotfly
     * @param irafKeywords
     */
    public RetrieveTask(final HttpClient httpClient, final NgasHost host, final String fileId, final boolean hotfly, final boolean irafKeywords) {
        this.httpClient = httpClient;
        this.host = host;
        this.fileId = fileId;
        this.hotflyEnabled = hotfly;
        this.addIrafKeywords = irafKeywords;
    }

    /**
     * Prepare the http get request the NGAS retrieve file or stream
     * 
     * @return the <code>HttpGet</code>
     * @throws URISyntaxException
     */
    protected HttpGet prepareHttpCall() throws URISyntaxException {
        // fileId is URL-encoded into the query; createURI builds the URI from the assembled
        // string.
        String query = "file_id=" + URLEncoder.encode(fileId, StandardCharsets.UTF_8);
        // add a hotfly processing parameter if required
        if (hotflyEnabled) {
            // Example query:
            // file_id=X&processing=ngamsHeaderOnTheFlyDppi&processing_pars=add_iraf_keywords.
            query += "&processing=" + NGAS_HEADONFLY_PLUGIN;
            if (addIrafKeywords) {
                query += "&processing_pars=" + ADD_IRAF_KEYWORDS;
            }
        }

        final URI uri = URIUtils.createURI("http", host.host, host.port, "/RETRIEVE", query, null);
        return new HttpGet(uri);
    }
}
