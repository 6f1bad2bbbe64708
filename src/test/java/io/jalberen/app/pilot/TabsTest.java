/*
 * Drives the app's chat-tab code end to end under Robolectric. Accounts are added and removed
 * through Commands.handle, the window runs as a real TabActivity, and polling, thread reading,
 * replies, drafts and forgetting all go through the app's own entry points. The page helper is the
 * hub: it runs app code on a worker thread while the test thread idles the main looper. It watches
 * the tab's WebView for each new script of the ASK form, records its expression in asked, and
 * sends the chosen answer back as a chat-reply event keyed by the request number. setUp gives
 * every test one WhatsApp account, and asked keeps growing across the page calls of one test, so
 * later checks index past earlier questions.
 */
package io.jalberen.app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Chat tabs. Robolectric's WebView runs no script, so the test plays the page: it answers each
 * question the app evaluates in the tab through the tab's JalberenTab bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TabsTest {

    /**
     * Group 1 is the request number, sent back as "req" in the reply, and group 2 is the
     * expression the page would return. For example, run(7, function () { return
     * window.__jalberen.poll(5); }); gives 7 and window.__jalberen.poll(5).
     */
    private static final Pattern ASK =
            Pattern.compile("run\\((\\d+), function \\(\\) \\{ return (.*); \\}\\);");

    private Application ctx;
    /**
     * The id of the WhatsApp account setUp adds; page, account() and the tests find the tab and
     * the account by it.
     */
    private String id;
    /** The questions the page was asked, in order. */
    private final List<String> asked = new ArrayList<>();
    /** The last question answered, which stays the tab's last script after. */
    private String last;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Every test starts with this one WhatsApp account; a second add of the same kind returns
        // this same id, as addsOneAccountPerProvider checks.
        id = add("whatsapp").getString("id");
    }

    private JSONObject add(String kind) throws Exception {
        // Commands.handle returns a plain Object; for add_phone_account the tests read it as a
        // JSONObject holding id and name.
        return (JSONObject) Commands.handle(ctx, "add_phone_account", Store.o("kind", kind));
    }

    /**
     * Read anew on each call, so checks see changes the app made since, such as a new error; after
     * remove_account it gives null.
     */
    private Account account() { return Accounts.get(ctx, id); }

    /** A message as the page hands it over. */
    private static JSONObject line(String msg, String chat, String from, String text, long at) {
        // mine is true exactly when from is empty, so line("m2", "c1", "", "Sure", t) stands for a
        // message sent from this phone; title and addr are the same for every line.
        return Store.o("id", msg, "chat", chat, "title", "Ann", "from", from, "addr", "+1555",
                "text", text, "at", at, "mine", from.isEmpty(), "group", false);
    }

    /** What the page says, through the tab's bridge. */
    private static void emit(Tabs.Tab tab, String event, JSONObject body) throws Exception {
        // The test holds the bridge only as an Object, so emit is looked up by reflection on its
        // runtime class; setAccessible lets the call through even when that class isn't public.
        Object bridge = shadowOf(tab.web).getJavascriptInterface("JalberenTab");
        Method emit = bridge.getClass().getMethod("emit", String.class, String.class);
        emit.setAccessible(true);
        emit.invoke(bridge, event, body.toString());
    }

    /**
     * Runs job off the main thread while this thread runs the main looper and answers what the
     * page is asked: answer's value, or a failure when it gives an exception.
     */
    private <T> T page(Callable<T> job, Function<String, Object> answer) throws Exception {
        // job runs on its own thread because it may wait for the page, while this thread must stay
        // free to run the main looper and answer; FutureTask carries job's result or exception
        // back here.
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        while (!task.isDone()) {
            // Lets whatever is queued on the main looper run before the tab's last script is read
            // below.
            shadowOf(Looper.getMainLooper()).idle();
            // Tabs.get can give null, as it does once the account is forgotten, so a missing tab
            // just means no question this round.
            Tabs.Tab tab = Tabs.get(id);
            String js = tab == null ? null : shadowOf(tab.web).getLastEvaluatedJavascript();
            // Robolectric keeps only the last evaluated script, so one equal to last was already
            // answered and is not answered twice; a script that doesn't match ASK is ignored.
            Matcher m = js == null || js.equals(last) ? null : ASK.matcher(js);
            if (m != null && m.find()) {
                last = js;
                asked.add(m.group(2));
                Object data = answer.apply(m.group(2));
                // The script's own return value gets a fixed string; the real answer travels
                // separately as the chat-reply event below, matched to the question by req.
                shadowOf(tab.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"asked\"");
                // An Exception from answer is sent as ok false with its message as data, and the
                // app hands that message back as a failure, as the "No such chat." check shows.
                boolean ok = !(data instanceof Exception);
                emit(tab, "chat-reply", Store.o("account", id, "req", Long.parseLong(m.group(1)),
                        "ok", ok, "data", ok ? data : ((Exception) data).getMessage()));
            }
            // A short sleep keeps the loop from spinning while job works.
            Thread.sleep(5);
        }
        try {
            // ExecutionException is unwrapped so a test sees the app's own exception and its
            // message.
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void addsOneAccountPerProvider() throws Exception {
        Account a = account();
        assertEquals("whatsapp", a.kind);
        assertEquals("WhatsApp", a.name);
        // A repeat WhatsApp add returns the existing id, while another provider gets its own id
        // and name: Slack for slackweb.
        assertEquals(id, add("whatsapp").getString("id"));
        JSONObject slack = add("slackweb");
        assertNotEquals(id, slack.getString("id"));
        assertEquals("Slack", slack.getString("name"));
    }

    @Test
    public void opensItsWindowWhichFollowsTheTabsState() throws Exception {
        // open_chat_window only starts TabActivity; its intent is caught here and given to
        // buildActivity so the real lifecycle runs.
        Commands.handle(ctx, "open_chat_window", Store.o("id", id));
        Intent shown = shadowOf(ctx).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), shown.getComponent().getClassName());

        ActivityController<TabActivity> window = Robolectric.buildActivity(TabActivity.class, shown).setup();
        Tabs.Tab tab = Tabs.get(id);
        assertEquals("https://web.whatsapp.com/", shadowOf(tab.web).getLastLoadedUrl());
        // The window shows the very WebView the tab owns, inside a wrapper whose parent is the
        // activity's content view.
        assertSame(window.get().findViewById(android.R.id.content),
                ((ViewGroup) tab.web.getParent()).getParent());
        assertEquals("WhatsApp is still loading.", window.get().getTitle().toString());

        // The page finds itself signed out: the window and the account's card say so.
        emit(tab, "chat-state", Store.o("account", id, "state", "qr"));
        // Idled so that work the event queued on the main looper runs before the title and the
        // error are read.
        shadowOf(Looper.getMainLooper()).idle();
        String why = Tabs.why("whatsapp", "qr");
        assertEquals(why, window.get().getActionBar().getTitle().toString());
        assertEquals(why, account().error);

        // Closed, it gives the tab back; the tab lives on.
        window.pause().stop().destroy();
        assertNull(tab.web.getParent());
        assertSame(tab, Tabs.get(id));
    }

    @Test
    public void otherAccountsWindowsAreNotItsOwn() {
        // An account of kind mail is refused by open_chat_window with the message used for a
        // command the phone can't do.
        Phone.add(ctx, "acc-mail", "mail", "Mail");
        Exception e = assertThrows(Exception.class,
                () -> Commands.handle(ctx, "open_chat_window", Store.o("id", "acc-mail")));
        assertEquals("The phone can't do \"open_chat_window\" yet.", e.getMessage());
    }

    @Test
    public void pollsNewMessagesIntoTheInboxFromItsMark() throws Exception {
        // Adding the account set tab_since:<id> to a positive time, and the first poll must ask
        // from exactly that mark.
        long mark = Phone.prefs(ctx).getLong("tab_since:" + id, 0);
        assertTrue(mark > 0);
        // Every question gets the same two lines: Ann's m1 one second after the mark and this
        // phone's own m2 two seconds after it; both must reach the Inbox.
        page(() -> { AutopilotService.pass(ctx, account()); return null; }, fn -> new JSONArray()
                .put(line("m1", "c1", "Ann", "Lunch?", mark + 1000))
                .put(line("m2", "c1", "", "Sure", mark + 2000)));
        assertEquals("window.__jalberen.poll(" + mark + ")", asked.get(0));
        JSONObject lunch = Inbox.load(ctx, Inbox.itemId(id, "m1"));
        assertEquals("Lunch?", lunch.getString("text"));
        assertNotNull(Inbox.load(ctx, Inbox.itemId(id, "m2")));

        // The next look starts at the newest message. Signed out, the page fails it, and the
        // account's card tells how to sign in.
        emit(Tabs.get(id), "chat-state", Store.o("account", id, "state", "qr"));
        // page rethrows any exception from its job, so reaching the next line shows that pass
        // absorbed the failed poll instead of throwing.
        page(() -> { AutopilotService.pass(ctx, account()); return null; },
                fn -> new Exception("Not signed in."));
        // The new mark is mark + 2000, the time of m2, the newest line, even though m2 is the
        // phone's own message.
        assertEquals("window.__jalberen.poll(" + (mark + 2000) + ")", asked.get(1));
        assertEquals(Tabs.why("whatsapp", "qr"), account().error);
    }

    @Test
    public void readsTheThreadRepliesAndDraftsInItsChat() throws Exception {
        Msg m = new Msg();
        m.account = id;
        m.id = "m1";
        m.thread = "c1";
        m.fromName = "Ann";
        m.text = "Lunch?";
        m.at = System.currentTimeMillis();
        // Delivered straight through Inbound.deliver, so the inbox row exists without any poll of
        // the page.
        Inbound.deliver(ctx, m);
        JSONObject row = Inbox.load(ctx, Inbox.itemId(id, "m1"));

        // The page returns two earlier lines without ids, a minute and half a minute before m, and
        // conversation puts them ahead of the delivered message, in time order.
        List<JSONObject> talk = page(() -> Brain.conversation(ctx, row, account()),
                fn -> new JSONArray().put(line("", "c1", "Ann", "Hi", m.at - 60_000))
                        .put(line("", "c1", "Ann", "Are you around?", m.at - 30_000)));
        assertEquals("window.__jalberen.thread(\"c1\", 100)", asked.get(0));
        // Lines the page gives no id are all kept.
        assertEquals("Hi", talk.get(0).getString("text"));
        assertEquals("Are you around?", talk.get(1).getString("text"));
        assertEquals("Lunch?", talk.get(2).getString("text"));

        assertTrue(page(() -> Pilot.sendOrFile(ctx, row, "Yes \"noon\""), fn -> true));
        // The reply text enters the script as a quoted string literal, so its quotes arrive
        // escaped: Yes "noon" becomes "Yes \"noon\"".
        assertEquals("window.__jalberen.reply(\"c1\", \"Yes \\\"noon\\\"\")", asked.get(1));

        // Sources.of picks the account's source; its draft takes the Msg rather than the inbox row
        // and asks the page in the message's thread c1.
        page(() -> { Sources.of(account()).draft(ctx, account(), m, "Maybe"); return null; }, fn -> true);
        assertEquals("window.__jalberen.draft(\"c1\", \"Maybe\")", asked.get(2));

        // The page's ok false reply comes back from sendOrFile as an exception carrying exactly
        // the page's message, which page rethrows here.
        Exception e = assertThrows(Exception.class,
                () -> page(() -> Pilot.sendOrFile(ctx, row, "Yes"), fn -> new Exception("No such chat.")));
        assertEquals("No such chat.", e.getMessage());
    }

    @Test
    public void forgetsTheAccountWithItsSignInAndCanBeAddedAgain() throws Exception {
        // This poll is asked.get(0); the tab it used is kept so the check below can see that its
        // WebView was destroyed.
        page(() -> Sources.of(account()).poll(ctx, account()), fn -> new JSONArray());
        Tabs.Tab tab = Tabs.get(id);

        // forget_account asks the page to log out, then runs a script that clears localStorage,
        // both answered true; afterwards the mark reads as the default 0 and the tab is gone.
        page(() -> Commands.handle(ctx, "forget_account", Store.o("id", id)), fn -> true);
        assertEquals("window.__jalberen.logout()", asked.get(1));
        assertTrue(asked.get(2).contains("localStorage.clear()"));
        assertEquals(0, Phone.prefs(ctx).getLong("tab_since:" + id, 0));
        assertNull(Tabs.get(id));
        assertTrue(shadowOf(tab.web).wasDestroyCalled());

        // After remove_account, Accounts.get gives null for the id.
        Commands.handle(ctx, "remove_account", Store.o("id", id));
        assertNull(account());

        // Once the old account is removed, a new WhatsApp add gets a fresh id, unlike the repeat
        // add in addsOneAccountPerProvider.
        assertNotEquals(id, add("whatsapp").getString("id"));
    }
}
