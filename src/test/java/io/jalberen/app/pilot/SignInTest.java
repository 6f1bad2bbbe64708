package io.jalberen.app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import io.jalberen.stubs.DeviceKeyStore;
import io.jalberen.stubs.GraphMail;
import io.jalberen.stubs.Mail;
import io.jalberen.stubs.Outside;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Mail setup, sign-in and Microsoft mail over Graph, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignInTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void outside() throws Exception {
        DeviceKeyStore.install();
        Outside.start();
    }

    @Test
    public void presetsAndAutoconfig() throws Exception {
        JSONObject gmail = ((JSONObject) run("presets", null)).getJSONObject("domains").getJSONObject("gmail.com");
        assertEquals("imap.gmail.com", gmail.getJSONObject("imap").getString("host"));
        // The Gmail preset names its IMAP host and has no archive entry.
        assertFalse(gmail.has("archive"));
        // The ISPDB entry: implicit TLS on 993 wins over STARTTLS on 143; sending has only STARTTLS.
        JSONObject found = (JSONObject) run("autoconfig", o("domain", " Example.NET "));
        assertEquals("{\"host\":\"imap.example.net\",\"port\":993,\"starttls\":false}", found.getString("imap"));
        assertEquals("{\"host\":\"smtp.example.net\",\"port\":587,\"starttls\":true}", found.getString("smtp"));
        // A slash makes the input not a domain. An unknown domain is refused with a message that
        // names it.
        fails("That isn't a domain.", () -> run("autoconfig", o("domain", "example.net/v1.1")));
        fails("No known mail settings for nowhere.test. Fill in the servers by hand.",
                () -> run("autoconfig", o("domain", "nowhere.test")));
    }

    @Test
    public void googleSignIn() throws Exception {
        JSONObject ready = (JSONObject) run("mail_ready", null);
        assertTrue(ready.getBoolean("google") && ready.getBoolean("microsoft"));
        fails("There's no sign-in for yahoo.", () -> run("oauth_start", o("provider", "yahoo")));

        // Started aside because oauth_start waits for the browser round trip. The padded address
        // is trimmed into login_hint.
        Future<Object> started = start("oauth_start", o("provider", "google", "address", " ana@gmail.com "));
        Uri tab = tab();
        assertEquals("ana@gmail.com", tab.getQueryParameter("login_hint"));
        assertEquals("127.0.0.1", Uri.parse(tab.getQueryParameter("redirect_uri")).getHost());
        // The browser: the sign-in page sends it to the loopback with a code and the state, and
        // the loopback hands back to the app.
        assertTrue(browse(browse(tab.toString())).startsWith("intent://signed-in#Intent;scheme=jalberen;"));
        JSONObject tokens = (JSONObject) started.get(20, TimeUnit.SECONDS);
        assertTrue(tokens.getString("refresh").length() > 20);
        assertEquals(List.of("https://mail.google.com/"), Store.strings(tokens.getJSONArray("scopes")));
        // Saved with that grant, the account reads and sends with XOAUTH2: the mail server takes
        // the access token the grant gives (the one the app then reads from its cache).
        String refresh = tokens.getString("refresh");
        Mail.user("ana@gmail.com", OAuth.accessToken("google", refresh, false, null));
        JSONObject saved = (JSONObject) run("save_account", o("account",
                o("address", "ana@gmail.com", "preset", "gmail", "auth", "google"), "secret", refresh));
        assertTrue(((JSONObject) run("test_account", o("account", saved))).getBoolean("ok"));

        // Cancelled in the browser: the error wins even with no state.
        started = start("oauth_start", o("provider", "google"));
        browse(tab().getQueryParameter("redirect_uri") + "?error=access_denied");
        fails("The sign-in was cancelled (access_denied).", started);
        started = start("oauth_start", o("provider", "google"));
        // A code with a state other than the request's is refused.
        browse(tab().getQueryParameter("redirect_uri") + "?code=c&state=another");
        fails("The sign-in reply did not match the request.", started);
    }

    @Test
    public void addMicrosoftAccount() throws Exception {
        JSONObject account = addMicrosoft();
        assertEquals("microsoft", account.getString("kind"));
        // Graph's own address for the mailbox, lowercased.
        assertEquals("robin.vale@outlook.test", account.getString("address"));
        assertTrue(account.getBoolean("secret_set"));
        // The scopes are stored as a JSON array string, in this order.
        assertEquals("[\"offline_access\",\"User.Read\",\"Mail.ReadWrite\",\"Mail.Send\"]", account.getString("scopes"));
        // Signing in again keeps the one Microsoft account.
        assertEquals(account.getString("id"), addMicrosoft().getString("id"));
        // The second sign-in returned the same id, and the account list still has one entry.
        assertEquals(1, ((JSONArray) run("accounts", null)).length());
    }

    @Test
    public void microsoftMailOverGraph() throws Exception {
        // The Graph mailbox is loaded before the account exists, so the first refresh sees it.
        GraphMail.load(Path.of("stubs/data/graph.json"));
        String account = addMicrosoft().getString("id");
        JSONObject ferry = o("key", account + "/AAQkAGI2-conv-ferry");
        // A first look keeps what is there as read: the question and my answer from Sent Items.
        run("refresh", o("account", account));
        // refresh returns before the mail is stored, so get_thread is polled until the expected
        // count shows.
        JSONArray thread = await(() -> (JSONArray) run("get_thread", ferry), t -> t.length() == 2);
        assertTrue(thread.getJSONObject(0).getBoolean("read"));
        assertTrue(thread.getJSONObject(1).getBoolean("mine"));

        // A new message in the same conversation id, which the next refresh appends as the third,
        // unread item.
        GraphMail.deliver(new JSONObject().put("conversationId", "AAQkAGI2-conv-ferry")
                .put("subject", "RE: Ferry on Saturday").put("from", who("Sam Okafor", "sam@ferry.test"))
                .put("body", new JSONObject().put("contentType", "text").put("content", "Lunch after?")));
        run("refresh", o("account", account));
        JSONObject item = await(() -> (JSONArray) run("get_thread", ferry), t -> t.length() == 3).getJSONObject(2);
        assertEquals("Lunch after?", item.getString("text"));
        assertFalse(item.getBoolean("read"));
        String id = item.getString("id");

        run("set_read", o("id", id, "read", true));
        // The read flag reaches Graph: the newest inbox message there turns isRead. This is polled
        // because the write happens in the background.
        await(() -> newest(GraphMail.folder("inbox")).getBoolean("isRead"), read -> read);

        // A held reply, sent: Graph's reply draft, filled in and sent, in the same conversation.
        run("write_reply", o("id", id, "brief", "Yes, at the pier.", "send", false));
        run("send_draft", o("id", id, "body", ""));
        JSONObject sent = newest(GraphMail.folder("sentitems"));
        assertEquals("AAQkAGI2-conv-ferry", sent.getString("conversationId"));
        assertEquals("sam@ferry.test", sent.getJSONArray("toRecipients").getJSONObject(0)
                .getJSONObject("emailAddress").getString("address"));
        assertTrue(sent.getJSONObject("body").getString("content").contains("Yes, at the pier."));

        // In draft mode the reply stays in Drafts.
        run("pilot_config", o("send_mode", "draft"));
        // With send_mode set to draft, even send true leaves the reply in Drafts.
        run("write_reply", o("id", id, "brief", "Or a picnic.", "send", true));
        JSONObject draft = newest(GraphMail.folder("drafts"));
        assertTrue(draft.getBoolean("isDraft"));
        assertTrue(draft.getJSONObject("body").getString("content").contains("Or a picnic."));

        // archive moves the message to Graph's archive folder and drops it locally, so get_item
        // returns JSON null.
        run("archive", o("id", id));
        assertEquals("Lunch after?", newest(GraphMail.folder("archive")).getJSONObject("body").getString("content"));
        assertEquals(JSONObject.NULL, run("get_item", o("id", id)));

        // A refresh token the sign-in never gave is refused, and the owner is told to sign in again.
        Secrets.put(app, "mail:" + account, "refresh.not-one-it-gave");
        fails("The sign-in ran out or was taken back. Open Settings and sign in again.",
                () -> run("archive", o("id", thread.getJSONObject(0).getString("id"))));
    }

    // ---------------------------------------------------------------- helpers

    private Object run(String cmd, JSONObject args) throws Exception {
        return Commands.handle(app, cmd, args);
    }

    /** A command that waits on the browser, run aside. */
    private Future<Object> start(String cmd, JSONObject args) {
        // Each call gets a fresh executor, so a second start does not queue behind one still
        // waiting on the browser.
        return Executors.newSingleThreadExecutor().submit(() -> run(cmd, args));
    }

    private JSONObject addMicrosoft() throws Exception {
        Future<Object> started = start("add_microsoft_account", null);
        Uri tab = tab();
        assertEquals("localhost", Uri.parse(tab.getQueryParameter("redirect_uri")).getHost());
        browse(browse(tab.toString()));
        return (JSONObject) started.get(20, TimeUnit.SECONDS);
    }

    /** The address of the Custom Tab the sign-in opened. */
    private Uri tab() throws Exception {
        // Polls for up to 10 s (200 × 50 ms) because sign-in opens the tab from its own thread.
        // The first started activity is taken as the tab.
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) return intent.getData();
            Thread.sleep(50);
        }
        throw new AssertionError("no Custom Tab was opened");
    }

    /** One page load without following its redirect; the redirect's target. */
    private static String browse(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so each hop's Location can be passed on by hand. Every hop
        // must answer 302.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static <T> T await(Callable<T> read, java.util.function.Predicate<T> done) throws Exception {
        // Up to 300 tries, 50 ms apart, about 15 s. The failure message shows one final read.
        for (int i = 0; i < 300; i++) {
            T value = read.call();
            if (done.test(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("still not there: " + read.call());
    }

    private static void fails(String message, Callable<?> call) {
        // fail throws an AssertionError, which the Exception catch does not take, so a call that
        // succeeds still fails the test.
        try {
            call.call();
            fail("no error, expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static void fails(String message, Future<Object> started) throws Exception {
        try {
            // Waits up to 20 s. The command's exception arrives wrapped in ExecutionException, so
            // its cause carries the message, and a timeout propagates.
            started.get(20, TimeUnit.SECONDS);
            fail("no error, expected: " + message);
        } catch (ExecutionException e) {
            assertEquals(message, e.getCause().getMessage());
        }
    }

    private static JSONObject newest(List<JSONObject> messages) {
        // Takes the last element as the newest, so it relies on folder lists ending with the
        // latest message. An empty list throws.
        return messages.get(messages.size() - 1);
    }

    private static JSONObject who(String name, String address) throws Exception {
        // Builds Graph's recipient shape: an emailAddress object holding name and address.
        return new JSONObject().put("emailAddress", new JSONObject().put("name", name).put("address", address));
    }

    private static JSONObject o(Object... pairs) throws Exception {
        JSONObject out = new JSONObject();
        // Reads pairs as key then value. An odd count throws ArrayIndexOutOfBoundsException, a
        // non-String key throws ClassCastException, and no arguments give {}.
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }
}
