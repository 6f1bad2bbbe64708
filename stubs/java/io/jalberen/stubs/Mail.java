package io.jalberen.stubs;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

/**
 * Runs GreenMail (a real mail server, com.icegreen:greenmail from Maven Central) as this
 * machine's mail server: IMAPS on 127.0.0.1:993 and SMTPS on 127.0.0.1:465, under the stand-ins'
 * certificate (Outside.context()), reached as mail.test, imap.gmail.com, smtp.gmail.com ...
 * through the JVM's hosts file. Tests and the start command share it: start it once, add users,
 * drop mail into it over SMTP.
 *
 * GreenMail speaks IMAP and SMTP on free loopback ports, and TLS is put in front of them here:
 * GreenMail's own TLS enables a cipher that Conscrypt (Robolectric's first provider) refuses.
 */
public final class Mail {

    public static final int IMAPS = Integer.getInteger("stubs.imaps", 993);
    public static final int SMTPS = Integer.getInteger("stubs.smtps", 465);

    private static GreenMail server;

    private Mail() {}

    /** Starts the server once; later calls do nothing. */
    public static synchronized GreenMail start() throws Exception {
        if (server != null) return server;
        GreenMail g = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        g.start();
        tls(IMAPS, g.getImap().getPort());
        tls(SMTPS, g.getSmtp().getPort());
        return server = g;
    }

    /** Adds a user who logs in with the address, with a Sent and a Drafts folder. */
    public static GreenMailUser user(String address, String password) throws Exception {
        GreenMailUser u = start().setUser(address, address, password);
        for (String f : new String[] {"Sent", "Drafts"}) {
            if (folder(address, f) == null) server.getManagers().getImapHostManager().createMailbox(u, f);
        }
        return u;
    }

    /** A user's folder as the server holds it, or null. */
    public static MailFolder folder(String address, String name) throws Exception {
        GreenMailUser u = start().getUserManager().getUser(address);
        return u == null ? null : server.getManagers().getImapHostManager().getFolder(u, name);
    }

    /** Sends a whole message (headers, blank line, text) over SMTPS to its To and Cc. */
    public static void drop(String raw) throws Exception {
        start();
        Properties p = new Properties();
        p.put("mail.smtps.host", "mail.test");
        p.put("mail.smtps.port", String.valueOf(SMTPS));
        p.put("mail.smtps.ssl.checkserveridentity", "true");
        Session session = Session.getInstance(p);
        MimeMessage m = new MimeMessage(session,
                new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
        try (Transport t = session.getTransport("smtps")) {
            t.connect();
            t.sendMessage(m, m.getAllRecipients());
        }
    }

    /** A whole message with its text in a multipart body: GreenMail fails BODY[1.MIME] of a single part. */
    public static String multipart(String from, String to, String subject, String id, String text) {
        return "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject
                + "\r\nMessage-ID: <" + id + ">\r\nMIME-Version: 1.0"
                + "\r\nContent-Type: multipart/alternative; boundary=b\r\n\r\n--b\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + text + "\r\n--b--\r\n";
    }

    /** Accepts TLS on port and carries each connection's bytes to and from the plain one. */
    private static void tls(int port, int plain) throws Exception {
        ServerSocket s = Outside.context().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon("mail-tls-" + port, () -> {
            while (true) {
                try {
                    Socket outside = s.accept();
                    Socket inside = new Socket("127.0.0.1", plain);
                    pump(outside, inside);
                    pump(inside, outside);
                } catch (IOException e) {
                    if (s.isClosed()) return;
                }
            }
        });
    }

    private static void pump(Socket from, Socket to) {
        daemon("mail-pump", () -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ignored) {
                // either side went away
            } finally {
                try { from.close(); } catch (IOException ignored) {}
                try { to.close(); } catch (IOException ignored) {}
            }
        });
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
