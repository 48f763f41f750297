package org.renvivel.util.archive;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * This abstract class represents a generic NGAS http post with a content disposition header
 */
public abstract class PostTask implements Callable<Pair<String, File>> {
    /** The logger */
    static final Logger logger = Logger.getLogger(PostTask.class);
    
    /** the http client connection */
    protected HttpClient httpClient;

    /** the ngas host to which to issue the command */
    protected NgasHost host;

    /** The local file to archive */
    protected File file;

    /** The NGAS command */
    protected String command;

    /** The mime type  */
    protected String mimeType = MimeType.AUTO.toString();

    /** The file id */
    protected String fileId = null;
    
    /** the file version */
    protected Integer version = null;
    
    /**
     * The constructor
     * @param httpClient
     * @param host
     * @param file
     */
    public PostTask(final HttpClient httpClient, final NgasHost host, final File file) {
        
        this.httpClient = httpClient;
        this.host = host;
        this.file = file;
    }
    
    /**
     * This implementation of a <code>call()</code> method takes care of the creation 
     * of the http post connection to the ngas node.
     * It relies on the <code>createContentDisposition()</code> to prepare the correct
     * content disposition header. The subclasses can therefore specialize mainly in the
     * creation of this field to execute the desired NGAS commands 
     */
    @Override
    public Pair<String, File> call() throws Exception {
        HttpPost post = new HttpPost("http://" + host.host + ":" + host.port + "/" + command);
        post.addHeader("User-Agent", "NG/AMS J-API");
        post.addHeader("Content-Type", mimeType.toString());
        post.addHeader("Content-Disposition", createContentDisposition());
        FileEntity entity = new FileEntity(file, mimeType.toString());
        post.setEntity(entity);
        logger.debug("Executing request " + post.getRequestLine());
        try {
            HttpResponse response = httpClient.execute(post);
            HttpEntity resEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            // The whole response body is read to release the connection and to carry the NGAS
            // status text into the error.
            String ngasStatus = EntityUtils.toString(resEntity);
            entity.getContent().close();
            if (statusCode == HttpStatus.SC_OK) {
                // On success the file id (null when none was given) and the posted file are returned.
                return new Pair<String, File>(fileId, file);
            }
            throw new ClientProtocolException(ngasStatus);
        } catch (Exception e) {
            // Wraps every failure, including a non-200 reply, in a plain Exception that keeps only
            // the message, not the cause.
            throw new Exception("Error while archiving " + file.getAbsolutePath() + " to " + host + ". " + e.getMessage());
        }
    }
    
    /**
     * Returns the Content-Disposition value. Subclasses choose the NGAS parameters through it.
     */
    protected abstract String createContentDisposition() throws IOException;
}
