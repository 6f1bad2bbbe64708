package io.jalberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside hosts that the app calls by name (the app's server, the sign-in
 * token endpoints, Microsoft Graph, the ISPDB): one HTTPS server on this machine's port 443,
 * which hands each request to the stand-in registered for its Host header. The names reach
 * it through the JVM's hosts file (stubs/hosts, -Djdk.net.hosts.file) and its certificate is
 * trusted through the JVM's trust store (-Djavax.net.ssl.trustStore), both set outside the code.
 */
public final class Outside {

    /** The stand-ins' key store, made by the build with keytool. */
    public static final String KEYSTORE = System.getProperty("stubs.keystore", "target/stubs/stubs.p12");
    public static final String PASSWORD = "changeit";
    public static final int PORT = Integer.getInteger("stubs.port", 443);

    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private Outside() {}

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        // Each stand-in registers its host names here.
        SignIn.register();
        GraphMail.register();
        Ispdb.register();
        route("server.example", new AppServer());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/", Outside::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Sends requests for host to handler. */
    public static void route(String host, HttpHandler handler) {
        HOSTS.put(host.toLowerCase(Locale.ROOT), handler);
    }

    /** The TLS context of the stand-ins' certificate, for other servers on this machine. */
    public static SSLContext context() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // An engine made now sets up the platform's TLS classes at once: a test sandbox that later
        // puts Conscrypt first among the providers would make their set-up fail.
        ssl.createSSLEngine();
        return ssl;
    }

    private static void dispatch(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
        HttpHandler h = HOSTS.get(host.replaceFirst(":\\d+$", ""));
        try {
            if (h != null) h.handle(x);
            else send(x, 404, "text/plain", "no stand-in for " + host);
        } catch (RuntimeException e) {
            send(x, 500, "text/plain", String.valueOf(e));
        } finally {
            x.close();
        }
    }

    /** Reads the request body as text. */
    public static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Answers with a status and a text body. */
    public static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }
}
