package storepage;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in (tests and the start only) for the app store's page of the app, which the store update
 * check reads: a small HTTP server on loopback whose page names the store's current version the
 * way the check looks for it, an element "Current Version" followed by one holding the version.
 * The check finds it through its setting, the system property dailycompanion.storeUrl.
 */
public final class StorePage implements Closeable {
    private final HttpServer server;
    /** The version the page shows; it can change while the server runs. */
    public volatile String version;

    public StorePage(String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = ("<html><body><div><div>Updated</div><span>1 March 2020</span></div>"
                    + "<div><div>Current Version</div><span>" + this.version + "</span></div></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        System.setProperty("dailycompanion.storeUrl", url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/store/apps/details?id=com.dorvera.businessup&hl=en";
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("dailycompanion.storeUrl");
    }
}
