package org.renvivel.util.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvivel.stubs.ngas.NgasStandIn;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * NgasArchiveClient against two NGAS stand-ins: node A ("localhost" in the node table), which
 * redirects to its peer B ("127.0.0.1") for the files B holds.
 */
class NgasArchiveClientTest {

    @TempDir
    Path dir;

    private NgasStandIn nodeB;
    private NgasStandIn nodeA;
    private JdbcTemplate jdbc;

    @BeforeEach
    void setUp() throws Exception {
        // B is created first because A takes it as the peer it redirects to.
        nodeB = new NgasStandIn(0, null);
        nodeA = new NgasStandIn(0, nodeB);
        // nanoTime gives each test a distinct database name, and DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive across the separate connections DriverManagerDataSource opens
        // for each call.
        jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1"));
        jdbc.execute("create table ngas_nodes (ngas_host varchar(64), ngas_port int)");
        jdbc.update("insert into ngas_nodes values (?, ?)", "localhost", nodeA.getPort());
        jdbc.update("insert into ngas_nodes values (?, ?)", "127.0.0.1", nodeB.getPort());
        // The client reads dp_tracking when deciding on header processing, as the hot-fly test
        // shows.
        jdbc.execute("create schema dbcm");
        jdbc.execute("create table dbcm.dp_tracking (dp_id varchar(64), last_mod_date timestamp,"
                + " ingestion_date timestamp, quality_flag int)");
        Files.createDirectories(dir.resolve("in"));
        Files.createDirectories(dir.resolve("out"));
    }

    @AfterEach
    void tearDown() {
        nodeA.stop();
        nodeB.stop();
    }

    /**
     * Every client built here uses the same numeric arguments; only the one in the last test adds
     * a flag that turns overwrite off.
     */
    private NgasArchiveClient client(final String hostFilter) throws ArchiveException {
        return new NgasArchiveClient(dir.resolve("out").toString(),
                new DbTableNgasActiveNodesService(jdbc, "ngas_nodes", hostFilter), jdbc, 4, 5000);
    }

    private File input(final String name, final String content) throws Exception {
        return Files.writeString(dir.resolve("in").resolve(name), content).toFile();
    }

    @Test
    void archivedFilesAreRetrievedByIdInParallelAndAsStream() throws Exception {
        NgasArchiveClient client = client("localhost");
        // A file archived with an explicit id is fetched by that id, while the one archived
        // without an id is fetched by its file name, as the set retrieval below shows.
        client.archive(input("a.fits", "AAA"), MimeType.OCTET_STREAM.toString(), "ID.A");
        client.archive(input("b.fits", "BBB"));

        // The download keeps the archived file's name.
        File a = client.retrieve("ID.A");
        assertEquals("a.fits", a.getName());
        assertEquals("AAA", Files.readString(a.toPath()));

        // The returned map is keyed by the ids asked for.
        Map<String, File> files = client.retrieve(Set.of("ID.A", "b.fits"));
        assertEquals(2, files.size());
        assertEquals("AAA", Files.readString(files.get("ID.A").toPath()));
        assertEquals("BBB", Files.readString(files.get("b.fits").toPath()));

        try (InputStream in = client.retrieveStream("ID.A")) {
            assertEquals("AAA", new String(in.readAllBytes()));
        }
    }

    @Test
    void retrieveUncompressesThroughTheCommandOfTheExtension() throws Exception {
        Path gz = dir.resolve("in").resolve("c.fits.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
            out.write("CCC".getBytes());
        }
        NgasArchiveClient client = client("localhost");
        // $FILENAME stands for the downloaded file's path. gzip -d writes c.fits beside it and
        // deletes c.fits.gz, which the asserts below check, so the test needs a gzip executable on
        // the path.
        client.setUncompressCommands(Map.of("gz", "gzip -d $FILENAME"));
        client.archive(gz.toFile());

        File c = client.retrieve("c.fits.gz", true);
        assertEquals(dir.resolve("out").resolve("c.fits").toFile(), c);
        assertEquals("CCC", Files.readString(c.toPath()));
        assertFalse(dir.resolve("out").resolve("c.fits.gz").toFile().exists());

        // a download directory whose name has a dollar sign and a backslash
        Path odd = Files.createDirectories(dir.resolve("out$2\\b"));
        // The path holds "$2" and a backslash, characters with meaning in Matcher replacement
        // strings and in shell text, and it must still reach the command unchanged.
        NgasArchiveClient oddClient = new NgasArchiveClient(odd.toString(),
                new DbTableNgasActiveNodesService(jdbc, "ngas_nodes", "localhost"), jdbc, 4, 5000);
        oddClient.setUncompressCommands(Map.of("gz", "gzip -d $FILENAME"));
        assertEquals("CCC", Files.readString(oddClient.retrieve("c.fits.gz", true).toPath()));

        // a file the command fails on: its error text reaches the caller
        client.archive(input("d.fits.gz", "not gzip"));
        // gzip's own error text about the bad input is expected inside the exception message.
        ArchiveException e = assertThrows(ArchiveException.class, () -> client.retrieve("d.fits.gz", true));
        assertTrue(e.getMessage().contains("not in gzip format"), e.getMessage());
    }

    @Test
    void restoreReplacesTheArchivedFile() throws Exception {
        NgasArchiveClient client = client("localhost");
        client.archive(input("e.fits", "old"), MimeType.OCTET_STREAM.toString(), "ID.E");
        // After restore the same id returns the new content under the restored file's name.
        client.restore(input("e2.fits", "new"), "ID.E", 2);

        File e = client.retrieve("ID.E");
        assertEquals("e2.fits", e.getName());
        assertEquals("new", Files.readString(e.toPath()));

        // a post hands back the file id and the posted file
        File e3 = input("e3.fits", "newer");
        // RestoreTask is called directly against node A, outside the client.
        Pair<String, File> posted = new RestoreTask(HttpClients.createDefault(),
                new NgasHost("localhost", nodeA.getPort()), e3, "ID.E", 3).call();
        assertEquals("ID.E", posted.getFirst());
        assertEquals(e3, posted.getSecond());
    }

    @Test
    void retrieveFollowsTheRedirectToThePeerNode() throws Exception {
        // Filtering on "127" gives a client that reaches only node B, so only B holds ID.F.
        client("127").archive(input("f.fits", "FFF"), MimeType.OCTET_STREAM.toString(), "ID.F");

        NgasArchiveClient client = client("localhost");
        assertEquals("FFF", Files.readString(client.retrieve("ID.F").toPath()));
        try (InputStream in = client.retrieveStream("ID.F")) {
            assertEquals("FFF", new String(in.readAllBytes()));
        }
        // Both request logs hold the same retrieve: A answered with the redirect and B served the
        // file.
        assertTrue(nodeA.getRequests().contains("GET /RETRIEVE?file_id=ID.F"));
        assertTrue(nodeB.getRequests().contains("GET /RETRIEVE?file_id=ID.F"));
    }

    @Test
    void hotFlyIsKeptOnlyForIdsTrackedAsModified() throws Exception {
        // ID.G was modified a day after ingestion, ID.H has equal times, and ID.I has no tracking
        // row.
        jdbc.update("insert into dbcm.dp_tracking values (?, timestamp '2020-01-02 00:00:00',"
                + " timestamp '2020-01-01 00:00:00', 0)", "ID.G");
        jdbc.update("insert into dbcm.dp_tracking values (?, timestamp '2020-01-01 00:00:00',"
                + " timestamp '2020-01-01 00:00:00', 0)", "ID.H");
        NgasArchiveClient client = client("localhost");
        for (String id : new String[] {"ID.G", "ID.H", "ID.I"}) {
            client.archive(input(id + ".fits", id), MimeType.OCTET_STREAM.toString(), id);
        }

        assertEquals(3, client.retrieve(Set.of("ID.G", "ID.H", "ID.I"), false, true, true).size());
        // Only ID.G gets the header processing parameters; ID.H and ID.I are requested plainly.
        assertTrue(nodeA.getRequests().contains(
                "GET /RETRIEVE?file_id=ID.G&processing=ngamsHeaderOnTheFlyDppi&processing_pars=add_iraf_keywords"));
        assertTrue(nodeA.getRequests().contains("GET /RETRIEVE?file_id=ID.H"));
        assertTrue(nodeA.getRequests().contains("GET /RETRIEVE?file_id=ID.I"));
    }

    @Test
    void mistakesAreRefusedWithArchiveException() throws Exception {
        NgasArchiveClient client = client("localhost");
        // ID.J and ID.UNKNOWN were never archived, so every retrieval, stream or restore naming
        // them fails.
        assertThrows(ArchiveException.class, () -> client.retrieve("ID.J", false, false, true));
        assertThrows(ArchiveException.class, () -> client.retrieve(Set.of("ID.J"), false, false, true));
        assertThrows(ArchiveException.class, () -> client.retrieve("ID.UNKNOWN"));
        assertThrows(ArchiveException.class, () -> client.retrieve(Set.of("ID.UNKNOWN")));
        assertThrows(ArchiveException.class, () -> client.retrieveStream("ID.UNKNOWN"));
        assertThrows(ArchiveException.class, () -> client.restore(input("k.fits", "K"), "ID.UNKNOWN", 1));
        // No node row matches "nohost", so building the client itself throws.
        ArchiveException e = assertThrows(ArchiveException.class, () -> client("nohost"));
        assertTrue(e.getMessage().startsWith("No active archiving node"));

        // without overwrite a file already downloaded is not replaced
        NgasArchiveClient keeping = new NgasArchiveClient(dir.resolve("out").toString(),
                new DbTableNgasActiveNodesService(jdbc, "ngas_nodes", "localhost"), jdbc, 1, 5000, false);
        keeping.archive(input("l.fits", "L"), MimeType.OCTET_STREAM.toString(), "ID.L");
        keeping.retrieve("ID.L");
        // The second download meets the file left by the first and, with overwrite off, fails.
        assertThrows(ArchiveException.class, () -> keeping.retrieve("ID.L"));
    }
}
