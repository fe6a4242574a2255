/*
 * Stand-in for the BabyBites web app's server, which is a whole web application that can't be had
 * here. It serves only what the app calls: under a base path, GET <base>/api/auth/me answers as a
 * signed-out site does (401 with {"user":null}); any other path gets a plain-text 404. It runs on
 * the JDK's own HTTP server, on loopback, at the given port (0 for a free one).
 */
package webapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class WebAppServer implements AutoCloseable {
    private final HttpServer server;
    private final String basePath;

    public WebAppServer(int port, String basePath) throws IOException {
        this.basePath = basePath;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean me = "GET".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().equals(basePath + "/api/auth/me");
            byte[] body = (me ? "{\"user\":null}" : "Not found")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    me ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(me ? 401 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The web app's address: http://<loopback>:<port><base>. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + basePath;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
