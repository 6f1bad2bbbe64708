package io.jalberen.stubs;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

/**
 * Runs GreenMail (a real mail server, com.icegreen:greenmail from Maven Central) as this
 * machine's mail server: IMAPS on 127.0.0.1:993 and SMTPS on 127.0.0.1:465, under the stand-ins'
 * certificate (target/stubs/stubs.p12), reached as mail.test, imap.gmail.com, smtp.gmail.com ...
 * through the JVM's hosts file. Tests and the start command share it: start it once, add users,
 * drop mail into it over SMTP.
 */
public final class Mail {

    public static final int IMAPS = Integer.getInteger("stubs.imaps", 993);
    public static final int SMTPS = Integer.getInteger("stubs.smtps", 465);

    private static GreenMail server;

    private Mail() {}

    /** Starts the server once; later calls do nothing. */
    public static synchronized GreenMail start() {
        if (server != null) return server;
        // GreenMail reads its TLS key from these settings when it first makes a TLS socket.
        System.setProperty("greenmail.tls.keystore.file", Outside.KEYSTORE);
        System.setProperty("greenmail.tls.keystore.password", Outside.PASSWORD);
        server = new GreenMail(new ServerSetup[] {
                new ServerSetup(IMAPS, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(SMTPS, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)});
        server.start();
        return server;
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
    public static MailFolder folder(String address, String name) {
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
}
