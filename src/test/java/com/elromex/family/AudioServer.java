/*
 * Runs a local HTTP server for tests that records each request's Accept header and answers every
 * path with the same 20000 generated bytes, picking status and content type from the path. A
 * /slow/ request flushes its first 8192 bytes, releases slowStarted and holds the rest back ten
 * seconds, so a test can act while a download is under way. close stops the server and interrupts
 * any handler still sleeping.
 */
package com.elromex.family;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves audio files on 127.0.0.1: /audio/NAME (audio/mpeg), /slow/NAME (a first part, then
 * nothing for ten seconds), any .html page (text/html), and 404 for the rest.
 */
final class AudioServer implements Closeable {

    /**
     * One entry per request, in arrival order; String.valueOf turns a missing header into the text
     * "null". Handlers add from executor threads while the test thread reads.
     */
    final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Reaches zero at the first slow request, once its first part is flushed; later slow requests
     * leave it at zero.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1);
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    AudioServer(int port) throws IOException {
        // Binds the loopback address only; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    String url(String path) {
        // Reads the bound port, so the URL holds even when the constructor was given port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The bytes served for a path. */
    static byte[] content(String path) {
        byte[] bytes = new byte[20000];
        // Every byte is the low eight bits of the path's hash, so a test can compare served or
        // cached bytes with content(path).
        Arrays.fill(bytes, (byte) path.hashCode());
        return bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
        String path = exchange.getRequestURI().getPath();
        byte[] body = content(path);
        String type = path.endsWith(".html") ? "text/html" : "audio/mpeg";
        // Status does not depend on type: for example /other.mp3 gets 404 and still the audio/mpeg
        // type.
        int code = path.startsWith("/audio/") || path.startsWith("/slow/") || path.endsWith(".html") ? 200 : 404;
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1 declares no body; for 200 the full 20000 bytes are declared up front, also on a slow
        // path.
        exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            int start = 0;
            if (path.startsWith("/slow/")) {
                start = 8192;
                out.write(body, 0, start);
                out.flush();
                slowStarted.countDown();
                Thread.sleep(TimeUnit.SECONDS.toMillis(10));
            }
            if (code == 200) {
                // Writes from start: all 20000 bytes normally, the remaining 11808 after a slow
                // first part.
                out.write(body, start, body.length - start);
            }
        } catch (InterruptedException | IOException ex) {
            // the client went away
        }
    }

    @Override
    public void close() {
        server.stop(0);
        // Interrupts handlers still sleeping; the catch above then ends their exchange without the
        // rest.
        executor.shutdownNow();
    }
}
