/*
 * Wraps an NGAS archive cluster behind ArchiveClient. init asks the active-nodes service for
 * hosts, then builds a fixed thread pool and a pooled HTTP client. Every archive, restore or
 * retrieve call builds a task aimed at the next host taken from the shared iterator. File
 * retrieves, archives and restores run on the pool: single calls block on their own future, while
 * the set retrieve submits one task per id and gathers the results in completion order. Stream
 * retrieval runs on the caller's thread. The shorter overloads fill the missing options with
 * false, or with the AUTO mime type and no file id.
 */
package org.renvivel.util.archive;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 
 * The <code>ArchiveClient</code> implementation using the NGAS http interface to archive and retrieve products
 *
 */
public class NgasArchiveClient implements ArchiveClient {
    
    /** The logger */
    static final Logger logger = Logger.getLogger(NgasArchiveClient.class);
    
    /** The local download directory */
    private String downloadDir;
    
    /** The NGAS active nodes service */
    private NgasActiveNodesService ngasActiveNodesService;
    
    /** The jdbc template */
    private JdbcTemplate jdbcTemplate;

    /** The round robin of active ngas nodes */
    private RoundRobin<NgasHost> ngasHosts;
    
    /** The iterator of active ngas nodes */
    private Iterator<NgasHost> ngasHostsIterator;
    
    /** the http client connection */
    private HttpClient httpclient;
    
    /** the thread pool used for concurrent retrieve and archive operations */
    private ExecutorService execService;
    
    /** Should the file be overwritten if already exists? */
    private boolean overwrite = false;
    
    /** The uncompress commands by file extension */
    private Map<String, String> uncompressCommands;

    /** 
     * The constructor.
     * 
     * @param downloadDir the local download directory of the downloaded products
     * @param ngasActiveNodesService the NGAS nodes data source service
     * @param jdbcTemplate the jdbc template
     * @param numThreads The number of concurrent threads used to download from the archive
     * @param timeout the maximum configured connection and socket timeout (in milliseconds)
     * @param overwrite  Should the file be overwritten locally if already exists
     * @throws ArchiveException
     */
    public NgasArchiveClient(final String downloadDir, 
            final NgasActiveNodesService ngasActiveNodesService, 
            final JdbcTemplate jdbcTemplate,
            final int numThreads,
            final int timeout,
            final boolean overwrite) throws ArchiveException {
        // The caller chooses the overwrite flag handed to every download task; the five-argument
        // constructor below passes true.
        init(downloadDir, ngasActiveNodesService, jdbcTemplate, numThreads, timeout, overwrite);
    }
    
    /**
     * Same as the six-argument constructor, but with overwrite switched on for every download.
     */
    public NgasArchiveClient(final String downloadDir, 
            final NgasActiveNodesService ngasActiveNodesService, 
            final JdbcTemplate jdbcTemplate,
            final int numThreads,
            final int timeout) throws ArchiveException {
        init(downloadDir, ngasActiveNodesService, jdbcTemplate, numThreads, timeout, true);
    }

    /**
     * Both constructors run this. ngasActiveNodesService must be assigned before
     * refreshArchiveNodes, which reads it and throws ArchiveException when no node is returned, so
     * construction fails without hosts. The timeout is in milliseconds and applies both to
     * connecting and to waiting on socket reads.
     */
    public void init(final String downloadDir, 
            final NgasActiveNodesService ngasActiveNodesService, 
            final JdbcTemplate jdbcTemplate,
            final int numThreads,
            final int timeout,
            final boolean overwrite) throws ArchiveException {
        this.downloadDir = downloadDir;
        this.ngasActiveNodesService = ngasActiveNodesService;
        refreshArchiveNodes();
        this.jdbcTemplate = jdbcTemplate;
                
        // numThreads bounds how many file retrieves, archives and restores run at once; stream
        // retrieves do not use this pool.
        execService = Executors.newFixedThreadPool(numThreads);
        this.overwrite = overwrite;
        
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        SchemeRegistry registry = new SchemeRegistry();
        // Only plain http is registered, with 80 as its default port; the explicit port in each
        // task's URL is used for nodes on other ports.
        registry.register(
                new Scheme("http", 
                        PlainSocketFactory.getSocketFactory(), 
                        80));
        // The thread-safe connection manager lets the pool threads share this one client
        // concurrently.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
        httpclient = new DefaultHttpClient(cm, params);
        // Automatic redirects are off, so redirect responses reach the tasks, which follow them by
        // hand with a new GET.
        httpclient.getParams().setParameter("http.protocol.handle-redirects", false);
        // On JVM exit the pool stops accepting new tasks; tasks already submitted are not
        // cancelled.
        Thread runtimeHookThread = new Thread() {
            @Override
            public void run() {
                logger.debug("Shutting down executor service...");
                execService.shutdown();
                logger.debug("Done");
            }
        };
        Runtime.getRuntime().addShutdownHook(runtimeHookThread);
    }
    
    @Override
    public Map<String, File> retrieve(final Set<String> fileIds, boolean uncompress, boolean hotFly, boolean addIrafKeywords) throws ArchiveException {
        // IRAF keywords come from on-the-fly processing, so asking for them without hotfly is
        // refused before any task is built.
        if (!hotFly && addIrafKeywords) {
            throw new ArchiveException("Add IRAF keywords option requires hotfly to be enabled");
        }
        Map<String, File> downloadedFiles = new HashMap<String, File>();
        CompletionService<Pair<String, File>> completionService = new ExecutorCompletionService<Pair<String, File>>(execService);
        Set<Future<Pair<String, File>>> results = new HashSet<Future<Pair<String, File>>>();
        // for each fileId, create a task and submit it for execution
        for (String id : fileIds) {
            // With a jdbcTemplate, hotfly is kept for an id only when the dp_tracking query counts
            // at least one row where last_mod_date differs from ingestion_date or quality_flag is
            // above 32. For example, hotFly true with a count of 0 downloads that id without
            // processing. Without a jdbcTemplate the flag is used as given.
            boolean newHotFly = hotFly;
            if (hotFly && jdbcTemplate != null) {
                String query = "select count(*) from dbcm.dp_tracking where (last_mod_date <> ingestion_date or quality_flag > 32) and dp_id = ?";
                newHotFly = jdbcTemplate.queryForObject(query, new Object[] {id}, Integer.class) > 0;
            }
            // Hosts are taken from the shared iterator on the calling thread, so consecutive ids
            // get consecutive hosts from it.
            RetrieveFileTask task = new RetrieveFileTask(httpclient, ngasHostsIterator.next(), id, newHotFly, addIrafKeywords);
            task.setDownloadDir(downloadDir);
            task.setOverwrite(overwrite);
            task.setUncompress(uncompress);
            task.setUncompressCommands(uncompressCommands);
            results.add(completionService.submit(task));
        }
        // gather the results as they get available
        boolean success = true;
        // There is one take per id, so the loop waits for every task in whatever order they
        // finish. A failure is logged and marked, but gathering goes on. With an empty set nothing
        // is submitted and an empty map is returned.
        for (int i = 0; i < fileIds.size(); i++) {
            try {
                Pair<String, File> downloadedFile = completionService.take().get();
                logger.info("Successfully downloaded id [" + 
                        downloadedFile.getFirst() + "] to [" + 
                        downloadedFile.getSecond().getAbsolutePath() + "]");
                downloadedFiles.put(downloadedFile.getFirst(), downloadedFile.getSecond());
            } catch (InterruptedException e) {
                logger.error(e.getMessage());
                success = false;
            } catch (ExecutionException e) {
                logger.error(e.getMessage());
                success = false;
            }
        }
        // Any failure means the caller gets only the exception, not the map of the downloads that
        // did succeed.
        if (!success) {
            throw new ArchiveException("Errors occurred while retrieving some of the files");
        }
        logger.info("All files successfully downloaded");
        return downloadedFiles;
    }

    @Override
    public File retrieve(final String fileId, final boolean uncompress, final boolean hotfly, final boolean addIrafKeywords) throws ArchiveException {
        if (!hotfly && addIrafKeywords) {
            throw new ArchiveException("Add IRAF keywords option requires hotfly to be enabled");
        }
        // Unlike the set retrieve, hotfly is passed as given, with no dp_tracking check.
        RetrieveFileTask task = new RetrieveFileTask(httpclient, ngasHostsIterator.next(), fileId, hotfly, addIrafKeywords);
        task.setDownloadDir(downloadDir);
        task.setOverwrite(overwrite);
        task.setUncompress(uncompress);
        task.setUncompressCommands(uncompressCommands);
        // The task runs on the pool, but the call blocks on its own future, so it is synchronous.
        Future<Pair<String, File>> res = execService.submit(task);
        try {
            Pair<String, File> downloadedFile = res.get();
            logger.info("Successfully downloaded id [" + 
                    downloadedFile.getFirst() + "] to [" + 
                    downloadedFile.getSecond().getAbsolutePath() + "]");
            return downloadedFile.getSecond();
        } catch (InterruptedException e) {
            throw new ArchiveException(e);
        } catch (ExecutionException e) {
            throw new ArchiveException(e);
        }
    }
    
    @Override
    public InputStream retrieveStream(String fileId, boolean hotfly, boolean addIrafKeywords) throws ArchiveException {
        // No check against IRAF keywords without hotfly is made here, and the task runs on the
        // calling thread rather than the pool.
        RetrieveStreamTask task = new RetrieveStreamTask(httpclient, ngasHostsIterator.next(), fileId, hotfly, addIrafKeywords);
        try {
            // The result is the open HTTP response body; the caller must close it so its
            // connection returns to the client's pool.
            return task.call();
        } catch (Exception e) {
            throw new ArchiveException(e);
        }
    }

    @Override
    public File retrieve(String fileId) throws ArchiveException {
        // Both uncompress and hotfly default to false, and the chain ends in the four-argument
        // retrieve.
        return retrieve(fileId, false, false);
    }

    @Override
    public File retrieve(String fileId, boolean uncompress) throws ArchiveException {
        return retrieve(fileId, uncompress, false, false);
    }

    @Override
    public Map<String, File> retrieve(Set<String> fileIds) throws ArchiveException {
        // Every option defaults to false, ending in the four-argument set retrieve.
        return retrieve(fileIds, false, false);
    }

    @Override
    public Map<String, File> retrieve(Set<String> fileIds, boolean uncompress) throws ArchiveException {
        return retrieve(fileIds, uncompress, false, false);
    }

    @Override
    public Map<String, File> retrieve(Set<String> fileIds, boolean uncompress,
            boolean hotFly) throws ArchiveException {
        return retrieve(fileIds, uncompress, hotFly, false);
    }

    @Override
    public File retrieve(String fileId, boolean uncompress, boolean hotfly) throws ArchiveException {
        return retrieve(fileId, uncompress, hotfly, false);
    }

    @Override
    public InputStream retrieveStream(String fileId) throws ArchiveException {
        return retrieveStream(fileId, false, false);
    }
    
    @Override
    public InputStream retrieveStream(String fileId, boolean hotfly) throws ArchiveException {
        return retrieveStream(fileId, hotfly, false);
    }
    
    @Override
    public void archive(final File file, final String mimeType, final String fileId) throws ArchiveException {
        // Blocks until the POST completes. A non-200 answer makes the task throw, which arrives
        // here as ExecutionException and is wrapped in ArchiveException. fileId may be null.
        Future<?> res = execService.submit(new ArchiveTask(httpclient, ngasHostsIterator.next(), file, mimeType, fileId));
        try {
            res.get();
        } catch (InterruptedException e) {
            throw new ArchiveException(e);
        } catch (ExecutionException e) {
            throw new ArchiveException(e);
        }
    }
    
    @Override
    public void archive(final File file, final String mimeType) throws ArchiveException {
        archive(file, mimeType, null);
    }
    
    @Override
    public void archive(final File file) throws ArchiveException {
        // ArchiveTask adds the file_id and checksum fields only for the octet-stream type, not for
        // AUTO.
        archive(file, MimeType.AUTO.toString(), null);
    }

    @Override
    public void restore(File file, String fileId, int version) throws ArchiveException {
        // Same blocking pattern as archive, but sending a RESTORE POST that carries the file id
        // and version.
        Future<?> res = execService.submit(new RestoreTask(httpclient, ngasHostsIterator.next(), file, fileId, version));
        try {
            res.get();
        } catch (InterruptedException e) {
            throw new ArchiveException(e);
        } catch (ExecutionException e) {
            throw new ArchiveException(e);
        }
    }

    @Override
    public void refreshArchiveNodes() throws ArchiveException {
        // Can be called again at any time to rebuild the host list; tasks created afterwards draw
        // hosts from the new iterator.
        List<NgasHost> nodes = ngasActiveNodesService.getActiveNodes();
        if (nodes.size() == 0) {
            throw new ArchiveException("No active archiving node found, please check the configuration");
        }
        // An empty node list is rejected before the iterator is built.
        ngasHosts = new RoundRobin<NgasHost>(nodes);
        ngasHostsIterator = ngasHosts.iterator();
    }

    public Map<String, String> getUncompressCommands() {
        return uncompressCommands;
    }

    /**
     * The map itself, not a copy, is handed to every RetrieveFileTask created afterwards. Keys are
     * extensions without the dot (for example "gz" from "x.fits.gz"), and values are commands in
     * which $FILENAME stands for the downloaded file. A null map leaves files as downloaded.
     */
    public void setUncompressCommands(Map<String, String> uncompressCommands) {
        this.uncompressCommands = uncompressCommands;
    }

}
