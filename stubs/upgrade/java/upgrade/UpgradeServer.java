package upgrade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in of the app's upgrade server (updates.example, see README): a plain HTTP file server on
 * 127.0.0.1 that serves the files under a folder at their paths, e.g. the version file
 * download/smartclass/android_app_version.json and the package it names. The host is pointed at
 * this machine by the JVM hosts file stubs/upgrade/hosts (-Djdk.net.hosts.file).
 * Start: java upgrade.UpgradeServer FOLDER [PORT] (port 80 by default, as in the app's URL).
 */
public class UpgradeServer {
    private final HttpServer server;

    public UpgradeServer(int port, File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
    }

    public UpgradeServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        final File file = new File(root, exchange.getRequestURI().getPath());
        final boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        System.out.println("upgrade: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + (found ? " 200" : " 404"));
        if (!found) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new UpgradeServer(port, new File(args[0])).start();
        System.out.println("upgrade server on 127.0.0.1:" + port + ", serving " + args[0]);
    }
}
