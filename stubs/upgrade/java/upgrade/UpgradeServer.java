package upgrade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in of the app's upgrade server (updates.example, see README): an HTTPS file server on
 * 127.0.0.1 that serves the files under a folder at their paths, e.g. the version file
 * download/smartclass/android_app_version.json and the package it names. The host is pointed at
 * this machine by the JVM hosts file stubs/upgrade/hosts (-Djdk.net.hosts.file); its certificate
 * is the build's key store (-Dupgrade.keystore, password "changeit"), which the test JVM trusts
 * (-Djavax.net.ssl.trustStore).
 * Start: java -Dupgrade.keystore=KEYSTORE upgrade.UpgradeServer FOLDER [PORT] (port 443 by
 * default, as in the app's URL).
 */
public class UpgradeServer {
    private final HttpsServer server;

    public UpgradeServer(int port, File root) throws IOException, GeneralSecurityException {
        final char[] password = "changeit".toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("upgrade.keystore"))) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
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

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        new UpgradeServer(port, new File(args[0])).start();
        System.out.println("upgrade server on 127.0.0.1:" + port + ", serving " + args[0]);
    }
}
