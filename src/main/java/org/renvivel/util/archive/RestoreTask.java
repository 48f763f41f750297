package org.renvivel.util.archive;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.HttpClient;

/**
 * A callable object that execute a POST to the node specified to restore/replace a file in the NGAS archive
 */
public class RestoreTask extends PostTask {

    /**
     * The constructor.
     * 
     * @param httpClient
     * @param host
     * @param file
     * @param fileId
     * @param version
     */
    public RestoreTask(final HttpClient httpClient, final NgasHost host, final File file,
            final String fileId, final int version) {
        super(httpClient, host, file);
        this.command = "RESTORE";
        this.fileId = fileId;
        this.version = version;
    }
    

    
    @Override
    protected String createContentDisposition() throws IOException {
        String contentDisposition = "attachment;";
        contentDisposition += "filename=\"" + file.getName() + "\";";
        contentDisposition += "wait=\"1\";";
        // Both file_id and file_version are always sent. A null fileId would be sent as the text
        // "null".
        contentDisposition += "file_id=\"" + fileId + "\";";
        contentDisposition += "file_version=\"" + version + "\";";
        return contentDisposition;
    }
}
