// Replacement for the cross-promotion list server (and its icons), which can't be had here: it
// serves files from a folder on this machine's loopback address. The app's URLs stay as written;
// start() points their host at this server through the JVM's https URL handler, a setting held in
// the system property "crosspromo.server".
package crosspromo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public final class CrossPromoServer {
    public static final String HOST = "cross-promo.example";
    public static final String SETTING = "crosspromo.server";

    private static HttpServer server;

    private CrossPromoServer() {
    }

    /** Serves root's files under their relative paths, replacing any server started before. */
    public static synchronized void start(final File root) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(SETTING, "http://localhost:" + server.getAddress().getPort());
        routeHost();
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
        System.clearProperty(SETTING);
    }

    /** Installs, once per JVM, an https handler that sends HOST to the server the setting names. */
    private static void routeHost() throws IOException {
        final URL defaultHttps = new URL("https://" + HOST + "/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String target = System.getProperty(SETTING);
                    if (target != null && HOST.equals(url.getHost()))
                        return new URL(target + url.getFile()).openConnection();
                    return new URL(defaultHttps, url.toExternalForm()).openConnection();
                }
            });
        } catch (Error alreadyInstalled) {
            // an earlier start in this JVM installed it; it reads the setting on each connection
        }
    }
}
