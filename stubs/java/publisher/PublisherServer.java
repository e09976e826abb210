package publisher;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the publisher's web server (www.publisher.example), which can't be had here: a
 * small HTTP server on 127.0.0.1 that serves the files of a folder under the request's path, and
 * answers 404 for any other path. The app's URLs stay as written; useAsProxy points the JVM's
 * standard proxy settings at this server, which then gets requests for any host.
 */
public final class PublisherServer {

    private PublisherServer() {
    }

    /** Serves {@code folder} on 127.0.0.1 at {@code port} (0 for a free one). */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Sets http.proxyHost and http.proxyPort, so that plain HTTP requests reach the server. */
    public static void useAsProxy(HttpServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
