/*
 * Stands in for an NGAS archive node (the NG/AMS HTTP server that
 * org.renvivel.util.archive.NgasArchiveClient talks to), which can't be had here.
 * It serves, on a loopback port, the three commands the client sends:
 *   POST /ARCHIVE  stores the body under the Content-Disposition file_id, else under its filename;
 *                  a checksum parameter, when sent, must be the CRC-32 of the body;
 *   GET  /RETRIEVE?file_id=X  the stored bytes with Content-Disposition: attachment; filename="...";
 *                  404 for an unknown id, or a 303 to the peer stand-in when the peer holds it;
 *   POST /RESTORE  replaces the bytes (and file name) stored under file_id; 404 for an unknown id.
 * Hot-fly processing (processing=...) is not performed: the stored bytes are sent as they are.
 * Every request line is recorded ("GET /RETRIEVE?file_id=X").
 * Files are kept in memory only.
 */
package org.renvivel.stubs.ngas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NgasStandIn {

    /** A stored file: its name and bytes */
    private static final class StoredFile {
        final String filename;
        final byte[] bytes;

        StoredFile(final String filename, final byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    private final HttpServer server;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** The node a RETRIEVE of a file held only there is redirected to, or null */
    private final NgasStandIn peer;

    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    private final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Starts a node on a loopback port (0: chosen at runtime).
     */
    public NgasStandIn(final int port, final NgasStandIn peer) throws IOException {
        this.peer = peer;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ARCHIVE", exchange -> handle(exchange, this::archive));
        server.createContext("/RETRIEVE", exchange -> handle(exchange, this::retrieve));
        server.createContext("/RESTORE", exchange -> handle(exchange, this::restore));
        server.setExecutor(executor);
        server.start();
    }

    public String getHost() {
        return server.getAddress().getAddress().getHostAddress();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the request lines received so far */
    public List<String> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private interface Command {
        void run(HttpExchange exchange) throws IOException;
    }

    private void handle(final HttpExchange exchange, final Command command) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            command.run(exchange);
        } finally {
            exchange.close();
        }
    }

    private void archive(final HttpExchange exchange) throws IOException {
        Map<String, String> disposition = parseDisposition(exchange);
        byte[] body = readBody(exchange);
        String checksum = disposition.get("checksum");
        if (checksum != null) {
            CRC32 crc = new CRC32();
            crc.update(body);
            if (!checksum.equals(Long.toString(crc.getValue()))) {
                reply(exchange, 400, "Checksum mismatch: got " + checksum + ", body has " + crc.getValue());
                return;
            }
        }
        String filename = disposition.get("filename");
        String fileId = disposition.getOrDefault("file_id", filename);
        files.put(fileId, new StoredFile(filename, body));
        reply(exchange, 200, "Archived " + fileId);
    }

    private void restore(final HttpExchange exchange) throws IOException {
        Map<String, String> disposition = parseDisposition(exchange);
        byte[] body = readBody(exchange);
        String fileId = disposition.get("file_id");
        if (!files.containsKey(fileId)) {
            reply(exchange, 404, "Unknown file_id " + fileId);
            return;
        }
        files.put(fileId, new StoredFile(disposition.get("filename"), body));
        reply(exchange, 200, "Restored " + fileId);
    }

    private void retrieve(final HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String fileId = parseQuery(query).get("file_id");
        StoredFile file = fileId == null ? null : files.get(fileId);
        if (file != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().add("Content-Disposition",
                    "attachment; filename=\"" + file.filename + "\"");
            exchange.sendResponseHeaders(200, file.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file.bytes);
            }
        } else if (peer != null && fileId != null && peer.files.containsKey(fileId)) {
            exchange.getResponseHeaders().add("Location",
                    "http://" + peer.getHost() + ":" + peer.getPort() + "/RETRIEVE?" + query);
            reply(exchange, 303, "File " + fileId + " is held by " + peer.getHost() + ":" + peer.getPort());
        } else {
            reply(exchange, 404, "Unknown file_id " + fileId);
        }
    }

    private static byte[] readBody(final HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void reply(final HttpExchange exchange, final int status, final String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Parameters of the Content-Disposition header: attachment;name="value";... */
    private static Map<String, String> parseDisposition(final HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Content-Disposition");
        if (header != null) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    params.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
                }
            }
        }
        return params;
    }

    private static Map<String, String> parseQuery(final String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /**
     * Starts a node: <code>NgasStandIn port [peerPort]</code>. With a peer port a peer node is
     * started there too, in the same process, and the first node redirects to it.
     */
    public static void main(final String[] args) throws IOException {
        NgasStandIn peer = args.length > 1 ? new NgasStandIn(Integer.parseInt(args[1]), null) : null;
        NgasStandIn node = new NgasStandIn(Integer.parseInt(args[0]), peer);
        System.out.println("NGAS stand-in on " + node.getHost() + ":" + node.getPort());
        if (peer != null) {
            System.out.println("peer on " + peer.getHost() + ":" + peer.getPort());
        }
    }
}
