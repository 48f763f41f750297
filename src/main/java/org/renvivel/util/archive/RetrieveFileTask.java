package org.renvivel.util.archive;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.renvivel.util.misc.SystemCommand;

/**
 * A <code>RetrieveFileTask</code> downloads a file from a given NGAS http node based on the file id passed. This is a stored
 * as a <code>File</code> in the local directory specified. The <code>call()</code> will return a pair (e.g. file id, <code>File</code>)
 *
 */
public class RetrieveFileTask extends RetrieveTask implements Callable<Pair<String, File>> {

    /** The logger handler */
    static final Logger logger = Logger.getLogger(RetrieveFileTask.class);
    
    /** keyword to replace with the file name */
    private final String FILENAME_KEYWORD = "\\$FILENAME";

    /** The download local directory */
    private String downloadDir;
    
    /** Should the file be overwritten if already exists? */
    private boolean overwrite;
    
    /** Should we uncompress the file after downloading? */
    private boolean uncompress;

    /** The uncompress commands by file extension */
    private Map<String, String> uncompressCommands;
    
    /**
     * The constructor
     * 
     * @param httpClient
     * @param host
     * @param fileId
     * @param hotfly
     * @param irafKeywords
     */
    public RetrieveFileTask(final HttpClient httpClient, 
            final NgasHost host, final String fileId, final boolean hotfly, final boolean irafKeywords) {
        super(httpClient, host, fileId, hotfly, irafKeywords);       
    }

    @Override
    public Pair<String, File> call() throws Exception {
        logger.info("Downloading file " + fileId);
        HttpGet get = prepareHttpCall();
        ResponseHandler<File> rh = new NgasFileResponseHandler(downloadDir, overwrite);
        try {
            // Counts redirects. On the third one the task gives up, so at most two redirected
            // locations are tried.
            int i = 0;
            File archiveFile;
            while (true) {
                try {
                    archiveFile = httpClient.execute(get, rh);
                    break;
                } catch (HttpResponseException e) {
                    i++;
                    // Every HttpResponseException is cast to the redirect type, so this assumes
                    // the response handler only throws that subtype.
                    String newLocation = ((NgasRedirectResponseException)e).getRedirectLocation();
                    get = new HttpGet(newLocation);
                    if (i == 3) {
                        throw new ArchiveException("Maximum number of redirections (3) reached");
                    }
                }
            }
            if (uncompress) {
                archiveFile = uncompress(archiveFile);
            }
            return new Pair<String, File>(fileId, archiveFile);
        } catch (ClientProtocolException e) {
            throw new ArchiveException(e);
        } catch (IOException e) {
            throw new ArchiveException(e);
        }
    }

    /**
     * Uncompress a file given a mapping filename extension-uncompress command. If no entry for the extension is found,
     * the originally downloaded file is untouched
     * 
     * @param archiveFile The file to uncompress
     * @return The new uncompressed file
     * @throws Exception
     */
    private File uncompress(final File archiveFile) throws Exception {

        String methodLogName = "RetrieveFileTask::uncompress";
    
        String filename = archiveFile.getAbsolutePath();
        // A path without a dot yields the whole path as the "extension", which then simply finds
        // no command.
        String[] tokens = filename.split("\\.");
        // last token is the extension
        String extension = tokens[tokens.length - 1];
        String uncompressCmd = getUncompressCommand(extension);
    
        if (null != uncompressCmd) {
            // Strips the extension and its dot: /d/x.fits.gz becomes /d/x.fits. Uses lastIndexOf
            // so an earlier match of the same text elsewhere in the path is not taken.
            String uncompressedFilename = filename.substring(0, filename.lastIndexOf(extension) - 1);
            boolean destFileExists = false;
            File destFile = new File(uncompressedFilename);
            if (destFile.exists()) {
                if (!overwrite) {
                    throw new Exception(methodLogName + " - file " + uncompressedFilename + " already exists");
                }
                logger.info(methodLogName + " - file " + uncompressedFilename + " already exists: going to delete it");
                if (!destFile.delete()) {
                    logger.error(" - unable to delete " + uncompressedFilename);
                    // If a file that cannot be deleted blocks the target, the command is skipped
                    // and the uncompress fails.
                    destFileExists = true;
                }
            }
            // now execute the uncompress command
            // substitute the filename token in the command
            if (!destFileExists) {
                // Every $FILENAME in the command becomes "$1", the downloaded file's absolute path
                // handed to the shell as an argument, so the path reaches the command unchanged.
                SystemCommand command = new SystemCommand(
                        uncompressCmd.replaceAll(FILENAME_KEYWORD, Matcher.quoteReplacement("\"$1\"")), filename);
                logger.info(methodLogName + " - Executing command [" + command.getCommandLine() + "]");
                int exitStatus = -1;
                try {
                    // The timeout value is passed as-is to SystemCommand; its unit is defined
                    // there.
                    command.setTimeout(1800);
                    exitStatus = command.execute();
                    String stdout = command.getStandardOutputString();
                    String stderr = command.getStandardErrorString();
                    if (stdout.length() > 0) {
                        logger.info(methodLogName + " -  - [STDOUT] " + stdout);
                    }
                    if (stderr.length() > 0) {
                        logger.info(methodLogName + " -  - [STDERR] " + stderr);
                    }
                } catch (Exception e) {
                    logger.error(methodLogName + " - " + e.getMessage());
                } finally {
                    // Runs even after an exception; exitStatus stays -1 then, so any launch
                    // failure or non-zero exit is raised with the stderr text.
                    if (exitStatus != 0) {
                        throw new Exception(command.getStandardErrorString());
                    }
                    logger.info(methodLogName + " - " + command.getStandardOutputString());
                }
            } else {
                throw new Exception(methodLogName + " - unable to delete " + uncompressedFilename);
            }
            return new File(uncompressedFilename);
        }
        logger.info("No uncompress command defined for file [" + filename + "]");
        return new File(filename);
    }
    
    /**
     * Retrieve the uncompress command given the filename extension
     * @param extension
     * @return The command
     */
    public String getUncompressCommand(String extension) {
        // Without a command map nothing is ever uncompressed.
        if (uncompressCommands != null) {
            return uncompressCommands.get(extension);
        }
        return null;
    }
    
    public Map<String, String> getUncompressCommands() {
        return uncompressCommands;
    }

    public void setUncompressCommands(Map<String, String> uncompressCommands) {
        this.uncompressCommands = uncompressCommands;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public boolean isUncompress() {
        return uncompress;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setUncompress(boolean uncompress) {
        this.uncompress = uncompress;
    }

    
    
   
}
