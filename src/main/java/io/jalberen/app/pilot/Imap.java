package io.jalberen.app.pilot;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Minimal IMAP4rev1 client: just enough to re-file mail - authenticate
 * (XOAUTH2 or LOGIN), select a mailbox, search by UID, fetch the raw
 * body, append into a folder, set flags, expunge.
 *
 * <p>Binary-safe by design. IMAP is a byte protocol - a message body
 * travels as a {@code {length}} literal whose bytes aren't validated as
 * UTF-8 - so everything works in bytes, and only the short response
 * lines are decoded to text. Message bodies never go through a String.</p>
 */
final class Imap implements Closeable {

    private final Socket sock;
    private final BufferedInputStream in;
    private final OutputStream out;
    private final String host;
    private int tag;

    private String caps = "";

    private Imap(Socket sock, String host) throws IOException {
        this.sock = sock;
        this.in = new BufferedInputStream(sock.getInputStream());
        this.out = sock.getOutputStream();
        this.host = host;
    }

    static Imap connect(String host, int port, String account, String credential,
                        boolean xoauth) throws Exception {
        Imap im = new Imap(Net.tls(Net.connect(host, port), host, port), host);
        try {
            im.readLine();                                   // greeting
            if (xoauth) im.cmd("AUTHENTICATE XOAUTH2 " + xoauth2(account, credential));
            else im.cmd("LOGIN " + quote(account) + " " + quote(credential));
            im.caps = new String(im.cmd("CAPABILITY"), MailText.LATIN1)
                    .toUpperCase(Locale.ROOT);
            return im;
        } catch (Exception e) {
            im.close(); throw e;
        }
    }

    static String xoauth2(String account, String token) {
        String s = "user=" + account + "\u0001auth=Bearer " + token + "\u0001\u0001";
        return Base64.encodeToString(s.getBytes(MailText.UTF8), Base64.NO_WRAP);
    }

    boolean has(String capability) { return caps.contains(capability); }

    // ---- raw byte transport ----

    /** One line up to and including CRLF or LF. */
    private byte[] readLine() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            int c;
            while ((c = in.read()) >= 0) { b.write(c); if (c == '\n') break; }
        } catch (IOException io) {
            throw new Exception(host + ": " + io.getMessage());
        }
        return b.toByteArray();
    }

    private void write(byte[] data) throws Exception {
        try { out.write(data); out.flush(); }
        catch (IOException io) {
            throw new Exception(host + ": " + io.getMessage());
        }
    }

    /**
     * Send one command and return the untagged response data (literals
     * embedded), with the tagged status checked. A command may carry
     * one literal - APPEND's message - sent when the server prompts
     * with a continuation line.
     */
    private byte[] cmdLit(String command, byte[] literal) throws Exception {
        String t = "A" + (++tag);
        write((t + " " + command + "\r\n").getBytes(MailText.UTF8));

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (;;) {
            byte[] line = readLine();
            if (line.length == 0) {
                throw new Exception(host + " closed the connection.");
            }
            if (line[0] == '+') {                            // continuation
                if (literal != null) {
                    byte[] payload = new byte[literal.length + 2];
                    System.arraycopy(literal, 0, payload, 0, literal.length);
                    payload[payload.length - 2] = '\r';
                    payload[payload.length - 1] = '\n';
                    write(payload);
                    literal = null;                          // one literal only
                } else {
                    write("\r\n".getBytes(MailText.LATIN1)); // abort/empty
                }
                continue;
            }
            String head = new String(line, MailText.LATIN1);
            if (head.startsWith(t + " ")) {                  // tagged - done
                String status = head.substring(t.length() + 1).trim();
                if (!status.startsWith("OK")) throw new Exception(reason(status));
                return data.toByteArray();
            }
            data.write(line, 0, line.length);
            int lit = literalLen(head);
            if (lit > 0) {                                   // exact byte run
                byte[] buf = new byte[Math.min(lit, 8192)];
                int left = lit;
                try {
                    while (left > 0) {
                        int n = in.read(buf, 0, Math.min(buf.length, left));
                        if (n < 0) throw new IOException("the connection ended");
                        data.write(buf, 0, n);
                        left -= n;
                    }
                } catch (IOException io) {
                    throw new Exception(host + ": " + io.getMessage());
                }
            }
        }
    }

    byte[] cmd(String command) throws Exception { return cmdLit(command, null); }

    // ---- mailbox commands ----

    /** SELECT; returns UIDVALIDITY (0 if the server omitted it). */
    long select(String mailbox) throws Exception {
        String r;
        try { r = new String(cmd("SELECT " + quote(mailbox)), MailText.LATIN1); }
        catch (Exception e) {
            throw new Exception(e.getMessage() + " (while opening " + mailbox + ")");
        }
        int i = r.indexOf("[UIDVALIDITY ");
        if (i < 0) return 0;
        int s = i + 13, e = s;
        while (e < r.length() && Character.isDigit(r.charAt(e))) e++;
        try { return Long.parseLong(r.substring(s, e)); } catch (NumberFormatException nfe) { return 0; }
    }

    /** UID SEARCH; criteria like "UID 5:20" (already ascii). */
    List<Long> uidSearch(String criteria) throws Exception {
        List<Long> out = new ArrayList<>();
        String r = new String(cmd("UID SEARCH " + criteria), MailText.LATIN1);
        for (String line : r.split("\r?\n")) {
            if (!line.startsWith("* SEARCH")) continue;
            for (String tok : line.substring(8).trim().split("\\s+")) {
                try { out.add(Long.parseLong(tok)); } catch (NumberFormatException ignored) {}
            }
        }
        Collections.sort(out);
        return out;
    }

    /**
     * UID FETCH; returns the concatenated untagged data (bodies embedded
     * as literals, so the whole thing is binary).
     */
    byte[] uidFetch(String uidSet, String items) throws Exception {
        if (uidSet.isEmpty()) return new byte[0];
        return cmd("UID FETCH " + uidSet + " (" + items + ")");
    }

    /** LIST: each entry is {flag words, name}, names decoded as UTF-8. */
    List<String[]> list() throws Exception {
        List<String[]> out = new ArrayList<>();
        String[] lines = new String(cmd("LIST \"\" \"*\""), MailText.UTF8).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            if (!(l.startsWith("* LIST") || l.startsWith("* LSUB"))) continue;
            int s = l.indexOf('('), e = s < 0 ? -1 : l.indexOf(')', s);
            if (e < 0) continue;
            String flags = l.substring(s + 1, e).toUpperCase(Locale.ROOT);
            String rest = l.substring(e + 1).trim();
            String name;
            if (rest.startsWith("\"")) {
                int q = rest.indexOf('"', 1);
                name = q < 0 ? "" : rest.substring(q + 1).trim();
            } else {
                int sp = rest.indexOf(' ');
                name = sp < 0 ? "" : rest.substring(sp + 1).trim();
            }
            if (name.startsWith("{")) {                       // literal name
                name = i + 1 < lines.length ? lines[++i] : "";
            } else if (name.startsWith("\"") && name.length() >= 2) {
                name = name.substring(1, name.length() - 1)
                        .replace("\\\"", "\"").replace("\\\\", "\\");
            }
            if (!name.isEmpty()) out.add(new String[]{flags, name});
        }
        return out;
    }

    /**
     * The mailbox the server says holds the special-use [attr] role
     * (RFC 6154 SPECIAL-USE), else the first of {@code names} present
     * by exact name or as the last path segment ("INBOX.Junk"), else null.
     */
    static String pickSpecial(List<String[]> folders, String attr, String... names) {
        for (String[] f : folders)
            for (String a : f[0].split("\\s+"))
                if (a.equals(attr)) return f[1];
        for (String n : names) {
            String want = n.toLowerCase(Locale.ROOT);
            for (String[] f : folders)
                if (!f[0].contains("\\NOSELECT")    // umbrella: can't hold mail
                        && (f[1].toLowerCase(Locale.ROOT).equals(want)
                        || f[1].toLowerCase(Locale.ROOT).endsWith("/" + want)
                        || f[1].toLowerCase(Locale.ROOT).endsWith("." + want)))
                    return f[1];
        }
        return null;
    }

    void store(long uid, String flags) throws Exception {
        cmd("UID STORE " + uid + " " + flags);
    }

    /** Re-file one message: MOVE when supported, else copy + flag + expunge. */
    void uidMove(long uid, String folder) throws Exception {
        if (has("MOVE")) {
            cmd("UID MOVE " + uid + " " + quote(folder));
        } else {
            cmd("UID COPY " + uid + " " + quote(folder));
            deleteExpunge(uid);
        }
    }

    /** Flag delete - and expunge it when we have UIDPLUS, so we never
     *  collaterally expunge same-flagged mail another client set. */
    void deleteExpunge(long uid) throws Exception {
        store(uid, "+FLAGS.SILENT (\\Deleted)");
        cmd(has("UIDPLUS") ? "UID EXPUNGE " + uid : "EXPUNGE");
    }

    void create(String folder) throws Exception {
        cmd("CREATE " + quote(folder));
    }

    void append(String folder, String flags, byte[] message) throws Exception {
        cmdLit("APPEND " + quote(folder) + " " + flags
                + " {" + message.length + "}", message);
    }

    void logout() {
        try { cmd("LOGOUT"); } catch (Exception ignored) {}
        close();
    }

    @Override public void close() { Net.close(sock); }

    // ---- helpers ----

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A {@code {N}\n} literal at the end of a command-data line. */
    private static int literalLen(String head) {
        String t = head.replaceAll("[\r\n]+$", "");
        if (!t.endsWith("}")) return 0;
        int b = t.lastIndexOf('{');
        return b < 0 ? 0 : MailText.toInt(t.substring(b + 1, t.length() - 1));
    }

    private String reason(String status) {
        String ls = status.toLowerCase(Locale.ROOT);
        if (ls.contains("authenticationfailed") || ls.contains("invalid credentials")
                || ls.contains("login failed") || ls.contains("authentication failed"))
            return "The mail server refused the login. Check the address and the app password.";
        if (ls.contains("[alert]")) return host + ": " + status.replaceFirst("^(NO|BAD) ", "");
        return host + " said: " + status;
    }
}
