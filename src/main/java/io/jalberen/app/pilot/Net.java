package io.jalberen.app.pilot;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sockets, TLS and a small HTTP/1.1 client for the mail, sign-in, Graph and autoconfig code.
 * HTTP is spoken directly over a socket so every method (PATCH too) works the same on Android
 * and on the JVM, and every status comes back with its body.
 */
final class Net {

    /** Connect and read timeouts of mail connections. */
    private static final int TIMEOUT = 30_000;

    private Net() {}

    /** One HTTP answer: its status and its body as text. */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A connected socket, with connect and read timeouts. */
    static Socket connect(String host, int port) throws Exception {
        return connect(host, port, TIMEOUT);
    }

    private static Socket connect(String host, int port, int timeoutMs) throws Exception {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            s.setSoTimeout(timeoutMs);
            return s;
        } catch (SocketTimeoutException e) {
            close(s);
            throw new Exception("could not reach " + host + ": no answer in time");
        } catch (IOException e) {
            close(s);
            throw new Exception("could not reach " + host + ": " + e.getMessage());
        }
    }

    /** The connection under TLS, the server's certificate and host name checked by the platform. */
    static Socket tls(Socket s, String host, int port) throws Exception {
        try {
            SSLSocket t = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(s, host, port, true);
            SSLParameters p = t.getSSLParameters();
            p.setEndpointIdentificationAlgorithm("HTTPS");
            t.setSSLParameters(p);
            t.startHandshake();
            return t;
        } catch (SocketTimeoutException e) {
            close(s);
            throw new Exception(host + " did not answer in time");
        } catch (IOException e) {
            close(s);
            throw new Exception("no secure connection to " + host + ": " + e.getMessage());
        }
    }

    /** Closes the socket, ignoring errors and null. */
    static void close(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) {}
    }

    /** A value for a URL's query: UTF-8, spaces as %20. */
    static String enc(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An url-encoded form body of name, value pairs. */
    static String form(String... pairs) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (b.length() > 0) b.append('&');
            b.append(enc(pairs[i])).append('=').append(enc(pairs[i + 1]));
        }
        return b.toString();
    }

    /**
     * One HTTP request; every status comes back with its body, and only a request that got no
     * answer throws. headers and body may be null.
     */
    static Reply http(String method, String url, Map<String, String> headers, String body,
                      int timeoutMs) throws Exception {
        URI u = new URI(url);
        boolean secure = "https".equalsIgnoreCase(u.getScheme());
        String host = u.getHost();
        if (host == null) throw new Exception("not a web address: " + url);
        int port = u.getPort() > 0 ? u.getPort() : secure ? 443 : 80;
        String path = (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath())
                + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
        byte[] data = body == null ? null : body.getBytes(StandardCharsets.UTF_8);

        StringBuilder req = new StringBuilder();
        req.append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append(u.getPort() > 0 ? ":" + port : "")
                .append("\r\nConnection: close\r\nAccept-Encoding: identity\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                req.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        if (data != null) req.append("Content-Length: ").append(data.length).append("\r\n");
        req.append("\r\n");

        Socket s = connect(host, port, timeoutMs);
        try {
            if (secure) s = tls(s, host, port);
            OutputStream out = s.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            if (data != null) out.write(data);
            out.flush();
            InputStream in = new BufferedInputStream(s.getInputStream());
            int status;
            long length = -1;
            boolean chunked = false;
            do {                                         // 1xx answers are skipped
                String line = line(in);
                String[] parts = line.split(" ", 3);
                if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                    throw new IOException("an answer that isn't HTTP");
                }
                status = Integer.parseInt(parts[1].trim());
                for (String h; !(h = line(in)).isEmpty(); ) {
                    int c = h.indexOf(':');
                    if (c < 0) continue;
                    String name = h.substring(0, c).trim().toLowerCase(Locale.ROOT);
                    String value = h.substring(c + 1).trim();
                    if (name.equals("content-length")) length = Long.parseLong(value);
                    if (name.equals("transfer-encoding")
                            && value.toLowerCase(Locale.ROOT).contains("chunked")) chunked = true;
                }
            } while (status >= 100 && status < 200);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            if (method.equals("HEAD") || status == 204 || status == 304) {
                // no body
            } else if (chunked) {
                for (long n; (n = Long.parseLong(line(in).split(";")[0].trim(), 16)) > 0; ) {
                    copy(in, got, n);
                    line(in);
                }
            } else {
                copy(in, got, length);
            }
            return new Reply(status, new String(got.toByteArray(), StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
            throw new Exception(host + " did not answer in time");
        } catch (IOException | NumberFormatException e) {
            throw new Exception("no answer from " + host + ": " + e.getMessage());
        } finally {
            close(s);
        }
    }

    /** One header line without its line end; an ended stream before any byte is an error. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') b.write(c);
        if (c < 0 && b.size() == 0) throw new IOException("the connection ended");
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
    }

    /** Copies n bytes, or everything up to the end when n is negative. */
    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buf = new byte[8192];
        while (n != 0) {
            int r = in.read(buf, 0, n < 0 ? buf.length : (int) Math.min(buf.length, n));
            if (r < 0) {
                if (n < 0) return;
                throw new IOException("the connection ended");
            }
            out.write(buf, 0, r);
            if (n > 0) n -= r;
        }
    }
}
