/*
 * A small HTTP server on 127.0.0.1, used by tests. It stands in for a live stream's status server
 * (the /7.html page, built from the figures it is given) and for a remote file host (the files of
 * a folder given to it), which cannot be had here.
 */
package com.talmefen.Hi2Music.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves /7.html from the figures set with setStatusPage() (or a body set
 * with setStatusPageBody()), and GET /name from the file of that name in
 * the folder given to it. It counts the requests for each path.
 */
public final class LocalHttpServer {
    private static final int CHUNK_SIZE = 4096;

    private final File folder;
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private volatile String statusPageBody;
    private volatile long chunkDelayMillis;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param folder The folder whose files are served, or null to serve none.
     */
    public LocalHttpServer(File folder) {
        this.folder = folder;
    }

    public LocalHttpServer() {
        this(null);
    }

    /** Bind to an ephemeral port on 127.0.0.1 and start answering. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        // A pool, so a throttled download does not hold up other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Serve /7.html with these figures, in the order the page lists them. */
    public void setStatusPage(int currentListeners, int status, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate, String title) {
        setStatusPageBody("<html><body>" + currentListeners + "," + status + "," + peakListeners
                + "," + maxListeners + "," + uniqueListeners + "," + bitrate + "," + title
                + "</body></html>");
    }

    /** Serve /7.html with exactly this body, e.g. a malformed one; null stops serving it. */
    public void setStatusPageBody(String body) {
        statusPageBody = body;
    }

    /** Wait this long after each chunk of a file, so a download can be cancelled mid-way. */
    public void setChunkDelayMillis(long millis) {
        chunkDelayMillis = millis;
    }

    /** How many requests have come for this path, e.g. "/7.html". */
    public int requestCount(String path) {
        AtomicInteger count = requestCounts.get(path);
        return (count != null) ? count.get() : 0;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requestCounts.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            String page = statusPageBody;
            if ("/7.html".equals(path) && (page != null)) {
                byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                return;
            }
            File file = (folder != null) ? new File(folder, path.substring(1)) : null;
            if ((file == null) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            copy(file, exchange.getResponseBody());
        } catch (IOException e) {
            // The client went away mid-answer, e.g. a cancelled download.
        } finally {
            exchange.close();
        }
    }

    private void copy(File file, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                out.flush();
                long delay = chunkDelayMillis;
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // stop() interrupts the pool; end this answer.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
