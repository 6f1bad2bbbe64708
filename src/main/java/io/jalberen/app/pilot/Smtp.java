/*
 * Speaks SMTP over a socket from Net, using either TLS from the first byte or a plain connection
 * upgraded by STARTTLS. connect() reads the greeting and sends EHLO, then login() authenticates.
 * The static check() and send() call both, in that order, and close the socket through
 * try-with-resources. Every command goes through say(), which writes one CRLF-ended line; expect()
 * then reads the whole reply, compares its code and throws a message shaped by reason() on a
 * mismatch.
 */
package io.jalberen.app.pilot;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

/**
 * A small SMTP client. Checks a login to an outgoing server in one
 * connection, or sends a message in another. Sends one command line, then
 * reads its reply.
 */
final class Smtp implements Closeable {

    /**
     * Replaced by use() after STARTTLS, so in and out always belong to the current socket.
     */
    private Socket sock;
    private InputStream in;
    private OutputStream out;
    /**
     * Prefixes every error message.
     */
    private final String host;

    private Smtp(String host) { this.host = host; }

    private void use(Socket s) throws IOException {
        this.sock = s;
        in = new BufferedInputStream(s.getInputStream());
        out = s.getOutputStream();
    }

    // ---- connecting and talking ----

    private static Smtp connect(String host, int port, boolean start) throws Exception {
        Smtp c = new Smtp(host);
        Socket s = Net.connect(host, port);
        try {
            // With start, the greeting is read in the clear. Without it, TLS wraps the socket
            // before any byte is read.
            c.use(start ? s : Net.tls(s, host, port));
            c.expect(220);
            c.say("EHLO jalberen.local", 250);
            if (start) {
                c.say("STARTTLS", 220);
                // After STARTTLS the socket is wrapped and EHLO is sent again, as SMTP requires
                // after the TLS upgrade.
                c.use(Net.tls(c.sock, host, port));
                c.say("EHLO jalberen.local", 250);
            }
            return c;
        } catch (Exception e) {
            // Closes the raw socket on failure, because c is never returned to a caller that could
            // close it.
            Net.close(s);
            throw e;
        }
    }

    /** Read one line, including its line end. Empty when the stream ended. */
    private String readLine() throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            // Reads byte by byte so nothing past the line end is consumed. The buffered stream
            // keeps this cheap.
            while ((b = in.read()) >= 0) {
                line.write(b);
                if (b == '\n') break;
            }
        } catch (IOException e) {
            throw new Exception(host + ": " + e.getMessage());
        }
        // A last line without a newline is still returned. The result is empty only when no byte
        // came at all.
        return new String(line.toByteArray(), MailText.UTF8);
    }

    private void write(String s) throws Exception {
        try {
            out.write(s.getBytes(MailText.UTF8));
            out.flush();
        } catch (IOException e) {
            throw new Exception(host + ": " + e.getMessage());
        }
    }

    /** Read a full (possibly multi-line) reply and check its code. */
    private String expect(int code) throws Exception {
        StringBuilder all = new StringBuilder();
        while (true) {
            String line = readLine();
            if (line.isEmpty()) throw new Exception(host + " closed the connection.");
            all.append(line);
            int c = line.length() >= 3 ? MailText.toInt(line.substring(0, 3)) : 0;
            // A dash in the fourth column marks a continuation line: "250-SIZE" keeps reading,
            // while "250 OK" ends the reply. Only the final line's code is checked.
            if (c == 0 || line.length() < 4 || line.charAt(3) != '-') {
                if (c != code) throw new Exception(reason(all.toString()));
                return all.toString();
            }
        }
    }

    private String say(String line, int code) throws Exception {
        write(line + "\r\n");
        return expect(code);
    }

    // ---- login ----

    private void login(String user, String secret, boolean oauth) throws Exception {
        if (oauth) {
            say("AUTH XOAUTH2 " + Imap.xoauth2(user, secret), 235);
        } else {
            // The AUTH PLAIN payload is an empty authorisation id, the user and the secret,
            // separated by NUL bytes and Base64-encoded without line breaks.
            String plain = "\0" + user + "\0" + secret;
            say("AUTH PLAIN " + Base64.encodeToString(plain.getBytes(MailText.UTF8), Base64.NO_WRAP), 235);
        }
    }

    // ---- operations ----

    static void check(String host, int port, boolean start, String user, String secret, boolean oauth) throws Exception {
        try (Smtp c = connect(host, port, start)) {
            c.login(user, secret, oauth);
            // A failed QUIT is ignored, since the login has already succeeded.
            try { c.say("QUIT", 221); } catch (Exception ignored) {}
        }
    }

    static void send(String host, int port, boolean start, String user, String secret, boolean oauth,
                     String from, List<String> to, String message) throws Exception {
        // An empty recipient list is rejected before any connection is made.
        if (to.isEmpty()) throw new Exception("There's no one to send it to.");
        try (Smtp c = connect(host, port, start)) {
            c.login(user, secret, oauth);
            c.say("MAIL FROM:<" + from + ">", 250);
            for (String addr : to) {
                String a = addr.trim();
                // Only the presence of @ is checked. The first bad address aborts the whole send
                // before DATA.
                if (!a.contains("@")) throw new Exception("'" + a + "' is not an address.");
                try {
                    c.say("RCPT TO:<" + a + ">", 250);
                } catch (Exception e) {
                    throw new Exception(host + " would not accept " + a + ": " + e.getMessage());
                }
            }
            c.say("DATA", 354);
            // Dot-stuff and terminate.
            String body = stuff(message);
            // CRLF.CRLF ends DATA. stuff() has already trimmed trailing line ends, so no blank
            // line is added before the terminator.
            c.write(body + "\r\n.\r\n");
            c.expect(250);
            try { c.say("QUIT", 221); } catch (Exception ignored) {}
        }
    }

    /** Lines beginning with a dot get another one, else DATA ends early. */
    private static String stuff(String s) {
        StringBuilder b = new StringBuilder();
        // Limit -1 keeps trailing empty strings, so blank lines survive. For example, "a\r\n.b"
        // becomes "a\r\n..b".
        for (String line : s.split("\r\n", -1)) {
            if (b.length() > 0) b.append("\r\n");
            if (line.startsWith(".")) b.append('.');
            b.append(line);
        }
        // Trailing CRLFs are trimmed so the terminator follows the last text line directly.
        return b.toString().replaceAll("(\r\n)+$", "");
    }

    private String reason(String reply) {
        String lower = reply.toLowerCase(Locale.ROOT);
        // A 535 code on any line, the known rejection phrase, or a reply starting with 334 counts
        // as a refused login.
        if (lower.contains("username and password not accepted") || lower.startsWith("535")
                || lower.contains("\n535") || lower.startsWith("334")) {
            return "The mail server refused the login. Check the address and the app password.";
        }
        // 550 or 553 anywhere in the reply text, not only as the code, is read as a refused
        // address.
        if (lower.contains("550") || lower.contains("553")) {
            return host + " would not take that address: " + reply.trim();
        }
        return host + " said: " + reply.trim();
    }

    @Override public void close() { Net.close(sock); }
}
