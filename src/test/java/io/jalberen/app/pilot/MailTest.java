/*
 * Robolectric tests of mail accounts against the local servers that the stubs start, each test
 * with its own freshly created mailbox user. Commands go through Commands.handle, and the helpers
 * build an account pointing at the stub's IMAPS and SMTPS ports, save it with its app password,
 * drop mail from ann, and refresh. Refresh runs on a background thread, so the helper joins it,
 * and flag changes reach the server later, so await polls for them. The tests check the
 * server-side effects directly through the GreenMail folders and flags.
 */
package io.jalberen.app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;

import io.jalberen.stubs.DeviceKeyStore;
import io.jalberen.stubs.Mail;
import io.jalberen.stubs.Outside;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Mail over IMAP and SMTP against GreenMail on this machine (stubs Mail): account setup and
 *  test, polling with its first look, threads, replies with their Sent copy, drafts, the read
 *  mark and archiving. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MailTest {

    /**
     * Shared across test methods, so each test gets a new address (me1, me2, …) and starts with an
     * empty mailbox.
     */
    private static int n;
    private Application ctx;
    private String me;

    @Before
    public void up() throws Exception {
        // The key store stub and both servers must be up before any account or secret is saved.
        DeviceKeyStore.install();
        Outside.start();
        Mail.start();
        ctx = RuntimeEnvironment.getApplication();
        me = "me" + (++n) + "@mail.test";
        // The server password has no space; the commands send "app pass", and
        // savedAccountKeepsItsSecretUntilRemoved shows whitespace is removed before storage.
        Mail.user(me, "apppass");
    }

    private Object run(String cmd, Object... args) throws Exception {
        return Commands.handle(ctx, cmd, Store.o(args));
    }

    private static JSONObject server(String host, int port) {
        return Store.o("host", host, "port", port);
    }

    private JSONObject account(String address) {
        return Store.o("address", address, "imap", server("mail.test", Mail.IMAPS),
                "smtp", server("mail.test", Mail.SMTPS));
    }

    private String save(JSONObject account) throws Exception {
        return ((JSONObject) run("save_account", "account", account, "secret", "app pass")).getString("id");
    }

    /** A message from ann. */
    private void drop(String id, String subject, String text, String to) throws Exception {
        // The message id is given without angle brackets; item ids are built from it the same way.
        Mail.drop(Mail.multipart("Ann Lee <ann@mail.test>", to, subject, id, text));
    }

    /** refresh, then waits for its pass to end. */
    private void refresh(String id) throws Exception {
        run("refresh", "account", id);
        // The refresh pass runs on a thread named "autopilot-refresh"; joining it, for at most 30
        // seconds each, keeps the next assertions from racing it.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("autopilot-refresh")) t.join(30_000);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 100 ms (about ten seconds), then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    private static StoredMessage only(MailFolder folder) {
        List<StoredMessage> all = folder.getNonDeletedMessages();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private String item(String account, String messageId) {
        return Inbox.itemId(account, messageId);
    }

    @Test
    public void testAccountLogsInAndSends() throws Exception {
        // test_account reports failures in "ok" and "error" rather than throwing.
        JSONObject ok = (JSONObject) run("test_account", "account", account(me), "secret", "app pass");
        assertTrue(ok.toString(), ok.getBoolean("ok"));

        JSONObject wrong = (JSONObject) run("test_account", "account", account(me), "secret", "nope");
        assertFalse(wrong.getBoolean("ok"));
        assertEquals("The mail server refused the login. Check the address and the app password.",
                wrong.getString("error"));

        JSONObject none = (JSONObject) run("test_account", "secret", "app pass");
        assertEquals("No account came with the request.", none.getString("error"));

        JSONObject closed = (JSONObject) run("test_account", "account",
                Store.o("address", me, "imap", server("mail.test", 1), "smtp", server("mail.test", 1)),
                "secret", "app pass");
        // Port 1 has nothing listening, so the error starts with the host it could not reach.
        assertTrue(closed.getString("error"), closed.getString("error").startsWith("could not reach mail.test"));
    }

    @Test
    public void savedAccountKeepsItsSecretUntilRemoved() throws Exception {
        JSONObject saved = (JSONObject) run("save_account", "account", account(me), "secret", " app  pass ");
        String id = saved.getString("id");
        assertTrue(saved.getBoolean("secret_set"));
        // The secret is stored under "mail:" plus the account id, with the spaces of " app  pass "
        // removed.
        assertEquals("apppass", Secrets.get(ctx, "mail:" + id));
        try {
            // Saving an account without servers throws instead.
            run("save_account", "account", Store.o("address", me), "secret", "x");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Mail servers are missing."));
        }

        JSONArray list = (JSONArray) run("accounts");
        assertEquals(1, list.length());
        assertEquals(me, list.getJSONObject(0).getString("address"));
        assertTrue(list.getJSONObject(0).getBoolean("secret_set"));

        run("remove_account", "id", id);
        assertEquals(0, ((JSONArray) run("accounts")).length());
        assertNull(Secrets.get(ctx, "mail:" + id));
    }

    @Test
    public void refreshMarksTheFirstLookSeenAndLaterMailUnread() throws Exception {
        // Mail already on the server at the first refresh is stored as read; only mail arriving
        // after it counts as unread.
        drop("old1@mail.test", "Old one", "Seen before", me);
        drop("old2@mail.test", "Old two", "Also before", me);
        String id = save(account(me));
        refresh(id);
        assertEquals(2, Inbox.rows(ctx, List.of(id)).size());
        assertEquals(0, run("unread_count"));
        JSONObject old = (JSONObject) run("get_item", "id", item(id, "old1@mail.test"));
        assertTrue(old.getBoolean("read"));
        assertEquals("Seen before", old.getString("text"));

        drop("new1@mail.test", "New one", "Fresh news", me);
        refresh(id);
        JSONObject fresh = (JSONObject) run("get_item", "id", item(id, "new1@mail.test"));
        assertFalse(fresh.getBoolean("read"));
        assertEquals("ann@mail.test", fresh.getJSONObject("from").getString("address"));
        assertEquals(1, run("unread_count"));
        JSONObject state = ((JSONArray) run("accounts")).getJSONObject(0).getJSONObject("state");
        assertEquals(1, state.getInt("unread"));
        assertEquals("", state.getString("error"));

        // A refused login is noted on the account.
        Secrets.put(ctx, "mail:" + id, "changed");
        Mail.drop("From: ann@mail.test\r\nTo: " + me + "\r\nSubject: x\r\n\r\nx\r\n");
        AutopilotService.pass(ctx, Accounts.get(ctx, id));
        assertTrue(Accounts.get(ctx, id).error.contains("refused the login"));
        // While it backs off, the next pass keeps the error.
        AutopilotService.pass(ctx, Accounts.get(ctx, id));
        assertTrue(Accounts.get(ctx, id).error.contains("refused the login"));
    }

    @Test
    public void replyGoesBySmtpWithItsCopyInSentAndDraftsInDraftMode() throws Exception {
        drop("ask1@mail.test", "Lunch", "Are you free on Friday?", me);
        String id = save(account(me));
        refresh(id);
        String it = item(id, "ask1@mail.test");

        // With send false, the reply is held; send_draft then sends the given body.
        JSONObject held = (JSONObject) run("write_reply", "id", it, "brief", "yes, Friday works", "send", false);
        assertFalse(held.getBoolean("sent"));
        run("send_draft", "id", it, "body", "Yes, Friday works.");

        MimeMessage got = only(Mail.folder("ann@mail.test", "INBOX")).getMimeMessage();
        assertEquals("Re: Lunch", got.getSubject());
        // Both threading headers carry the original Message-ID in angle brackets.
        assertEquals("<ask1@mail.test>", got.getHeader("In-Reply-To", null));
        assertEquals("<ask1@mail.test>", got.getHeader("References", null));
        StoredMessage copy = only(Mail.folder(me, "Sent"));
        // The Sent copy is marked seen and has the same Message-ID as the delivered reply.
        assertTrue(copy.isSet(Flags.Flag.SEEN));
        assertEquals(got.getMessageID(), copy.getMimeMessage().getMessageID());

        // The thread is read from INBOX and Sent by Message-ID.
        Account a = Accounts.get(ctx, id);
        // The stored item is turned back into a Msg so the source can rebuild the thread from
        // INBOX and Sent.
        List<Msg> thread = Sources.of(a).thread(ctx, a, Inbound.msgOf(Inbox.load(ctx, it)), 10);
        assertEquals(2, thread.size());
        assertEquals("ask1@mail.test", thread.get(0).id);
        assertTrue(thread.get(1).mine);

        // Archiving the app's stored copy of the reply leaves the answered mail where it is.
        String copyId = null;
        // The reply's stored copy is the row marked mine.
        for (JSONObject row : Inbox.index(ctx, id)) if (row.optBoolean("mine")) copyId = row.getString("id");
        try {
            run("archive", "id", copyId);
            fail();
        } catch (Exception e) {
            // The copy lives in Sent, so archiving it fails, and INBOX and the original item are
            // left untouched.
            assertEquals("This message isn't in INBOX any more.", e.getMessage());
        }
        assertEquals(1, Mail.folder(me, "INBOX").getNonDeletedMessages().size());
        assertEquals("ask1@mail.test", Inbound.msgOf(Inbox.load(ctx, it)).id);

        run("pilot_config", "send_mode", "draft");
        // In draft mode, a send request reports sent but only stores a DRAFT-flagged message in
        // Drafts; ann's INBOX still holds just the first reply.
        JSONObject drafted = (JSONObject) run("write_reply", "id", it, "brief", "say maybe", "send", true);
        assertTrue(drafted.getBoolean("sent"));
        StoredMessage draft = only(Mail.folder(me, "Drafts"));
        assertTrue(draft.isSet(Flags.Flag.DRAFT));
        assertEquals("<ask1@mail.test>", draft.getMimeMessage().getHeader("In-Reply-To", null));
        assertEquals(1, Mail.folder("ann@mail.test", "INBOX").getMessageCount());
    }

    @Test
    public void readMarkAndArchiveReachTheServer() throws Exception {
        drop("r1@mail.test", "One", "first", me);
        String id = save(account(me));
        refresh(id);
        drop("r2@mail.test", "Two", "second", me);
        refresh(id);
        MailFolder inbox = Mail.folder(me, "INBOX");
        // The second message in server order, which is r2.
        StoredMessage r2 = inbox.getMessages().get(1);

        run("set_read", "id", item(id, "r2@mail.test"), "read", true);
        // The read mark reaches the server after the command returns, hence the polling.
        await(() -> r2.isSet(Flags.Flag.SEEN));
        run("set_read", "id", item(id, "r2@mail.test"), "read", false);
        await(() -> !r2.isSet(Flags.Flag.SEEN));

        run("archive", "id", item(id, "r1@mail.test"));
        // Archive removes the item locally at once and moves the message to the Archive folder.
        assertNull(Inbox.load(ctx, item(id, "r1@mail.test")));
        assertEquals(1, inbox.getNonDeletedMessages().size());
        assertEquals("<r1@mail.test>", only(Mail.folder(me, "Archive")).getMimeMessage().getMessageID());

        // On Gmail's preset, archiving only takes the message out of the inbox.
        String pat = "pat" + n + "@gmail.com";
        Mail.user(pat, "apppass");
        drop("g1@mail.test", "Gmail", "hi", pat);
        // Only the address and preset are given; the servers come from the preset.
        String gid = save(Store.o("address", pat, "preset", "gmail"));
        refresh(gid);
        run("archive", "id", item(gid, "g1@mail.test"));
        assertEquals(0, Mail.folder(pat, "INBOX").getNonDeletedMessages().size());
        // With this preset, archiving removes the message from INBOX and no Archive folder is
        // created.
        assertNull(Mail.folder(pat, "Archive"));
    }

    @Test
    public void multipartTextIsTheWholePlainPartElseTheDecodedHtml() {
        String plain = "--b1\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nSee you there.\r\n-- \r\nAnn\r\n"
                + "--b1\r\nContent-Type: text/html\r\n\r\n<p>See you there.</p>\r\n--b1--\r\n";
        // The whole plain part is kept, signature included; the expected text still ends with the
        // carriage return that comes before the boundary.
        assertEquals("See you there.\r\n-- \r\nAnn\r", MailText.textOf("Content-Type: multipart/alternative; boundary=b1", plain.getBytes()));
        String html = "--b2\r\nContent-Type: text/html; charset=utf-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
                + "<p>Caf=C3=A9 at noon</p>\r\n--b2\r\nContent-Type: image/png\r\n\r\niVBORw0KGgo=\r\n--b2--\r\n";
        // With only HTML and an image, the HTML part is decoded from quoted-printable as UTF-8,
        // its tags are dropped and the image part is ignored.
        assertEquals("Café at noon", MailText.textOf("Content-Type: multipart/related; boundary=b2", html.getBytes()).trim());
    }
}
