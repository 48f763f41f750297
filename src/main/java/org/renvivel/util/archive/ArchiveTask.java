package org.renvivel.util.archive;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.HttpClient;

/**
 * A callable object that execute a POST to the node specified to archive a file on the NGAS archive
 */
public class ArchiveTask extends PostTask {

   
    /**
     * The constructor
     * @param httpClient
     * @param host
     * @param file
     * @param mimeType
     * @param fileId
     */
    public ArchiveTask(final HttpClient httpClient, final NgasHost host, final File file,
            final String mimeType, final String fileId) {
        super(httpClient, host, file);
        this.command = "ARCHIVE";
        this.mimeType = mimeType;
        this.fileId = fileId;
    }
    
    @Override
    protected String createContentDisposition() throws IOException {
        String contentDisposition = "attachment;";
        contentDisposition += "filename=\"" + file.getName() + "\";";
        contentDisposition += "wait=\"1\";";
        // Checksum, checksum command and file_id are sent only for octet-stream uploads; with any
        // other mime type only filename and wait go into the header. mimeType must not be null
        // here or equals() throws.
        if (mimeType.equals(MimeType.OCTET_STREAM.toString())) {
            // A null fileId leaves file_id out of the header entirely rather than sending an empty
            // value.
            if (fileId != null) {
                contentDisposition += "file_id=\"" + fileId + "\";";
            }
            contentDisposition += "checksum=\"" + ChecksumUtil.calculateNgamsCrc32(file.getAbsolutePath()) + "\";";
            contentDisposition += "checksum_cmd=\"ngamsGenCrc32\";";        
        }
        return contentDisposition;
    }
}
