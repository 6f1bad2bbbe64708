/*
 * Robolectric tests that drive the inbox commands through Commands.handle over chat lines that the
 * helpers push in through Inbound. They cover listing and search, read marks, dismissal and
 * spaces, the refusal to archive chat items, catch-up and retriage, keeping accounts apart,
 * pruning, and settling by one's own reply. Each test starts from the WhatsApp chat account that
 * setUp registers, and all times are offsets from one fixed second. The msg and put helpers build
 * and deliver lines, run dispatches a command, item reads one back, and fails returns the error a
 * command throws.
 */
package io.jalberen.app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The inbox commands over items that chat accounts deliver through Inbound. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InboxTest {

    private static final String WA = "chat:com.whatsapp";
    private Context ctx;
    /**
     * Taken once per test instance, so every put and every expected "at" is measured from the same
     * second; items report "at" in seconds while Msg.at holds milliseconds.
     */
    private final long now = Store.now();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The way ChatSource adds an app seen for the first time.
        Phone.add(ctx, WA, "chat", "WhatsApp");
    }

    /** A chat line as ChatSource hands it over, at the given second. */
    private static Msg msg(String account, String thread, String from, String text, long at, boolean mine) {
        Msg m = new Msg();
        m.account = account;
        // The id comes from the text, so the same text in the same account yields the same id;
        // readsTheInbox relies on this for its duplicate, and keepsSixtyDaysAndAtMost1500 for its
        // "m-n…" ids.
        m.id = "m-" + text;
        m.thread = thread;
        // An own line carries no sender name.
        m.fromName = mine ? "" : from;
        m.text = text;
        m.at = at * 1000;
        m.mine = mine;
        m.app = "WhatsApp";
        return m;
    }

    /** Delivers (or, mine, only stores) a line ago seconds old; returns its item id. */
    private String put(String account, String thread, String from, String text, long ago, boolean mine) {
        Msg m = msg(account, thread, from, text, now - ago, mine);
        // Own lines are only recorded as seen, not delivered; the inbox assertions below still
        // list them but never count them as unread.
        if (mine) Inbound.seen(ctx, m); else Inbound.deliver(ctx, m);
        return Inbox.itemId(account, m.id);
    }

    private Object run(String cmd, Object... args) throws Exception {
        // The arguments go to Store.o as alternating keys and values, for example "id", a1,
        // "read", true.
        return Commands.handle(ctx, cmd, Store.o(args));
    }

    private JSONObject item(String id) throws Exception {
        Object got = run("get_item", "id", id);
        // get_item answers JSONObject.NULL for an unknown id; turning it into null lets callers
        // use assertNull.
        return got == JSONObject.NULL ? null : (JSONObject) got;
    }

    private String fails(String cmd, Object... args) {
        try {
            run(cmd, args);
        } catch (Exception e) {
            return e.getMessage();
        }
        // Reached only when the command threw nothing; the return after it just satisfies the
        // compiler.
        fail("no error");
        return null;
    }

    // ---------------------------------------------------------------- commands

    @Test
    public void readsTheInbox() throws Exception {
        // Ages are 400, 300, 200 and 100 seconds, so the newest-first order is me, b1, a2, a1.
        String a1 = put(WA, "Ann", "Ann", "lunch today?", 400, false);
        String a2 = put(WA, "Ann", "Ann", "at noon then", 300, false);
        String b1 = put(WA, "Bob", "Bob", "the invoice is late", 200, false);
        String me = put(WA, "Ann", "", "sure thing", 100, true);
        // Same account and text as a1, so the same item id, and the inbox stays at four rows.
        put(WA, "Ann", "Ann", "lunch today?", 400, false); // the same line again is stored once

        // Three delivered lines are unread; the own line is not counted.
        assertEquals(3, run("unread_count"));

        JSONArray all = (JSONArray) run("inbox");
        assertEquals(4, all.length());
        assertEquals(me, all.getJSONObject(0).getString("id"));
        JSONObject row = all.getJSONObject(1);
        assertEquals(b1, row.getString("id"));
        assertEquals("the invoice is late", row.getString("preview"));
        assertEquals("Bob", row.getString("subject"));
        // A thread key is the account id, a slash and the chat's thread name.
        assertEquals(WA + "/Bob", row.getString("thread"));
        assertFalse(row.getBoolean("read") || row.getBoolean("triaged") || row.getBoolean("has_draft"));
        // Every query word must match, ignoring case: "NOON ann" finds a2, while "noon bob"
        // matches nothing because no Bob line says noon.
        assertEquals(a2, ((JSONArray) run("inbox", "query", "NOON ann")).getJSONObject(0).getString("id"));
        assertEquals(0, ((JSONArray) run("inbox", "query", "noon bob")).length());
        // "before" is exclusive: starting at b1's time, the one row returned is the next older
        // one, a2.
        JSONArray page = (JSONArray) run("inbox", "before", row.getLong("at"), "limit", 1);
        assertEquals(1, page.length());
        assertEquals(a2, page.getJSONObject(0).getString("id"));

        JSONArray convs = (JSONArray) run("conversations");
        assertEquals(2, convs.length());
        JSONObject ann = convs.getJSONObject(0);
        // A conversation row takes the id of its newest line, here the own reply; count includes
        // that line, unread does not.
        assertEquals(me, ann.getString("id"));
        assertEquals(3, ann.getInt("count"));
        assertEquals(2, ann.getInt("unread"));
        // A thread is found by any of its lines.
        JSONArray found = (JSONArray) run("conversations", "query", "lunch");
        assertEquals(1, found.length());
        assertEquals(WA + "/Ann", found.getJSONObject(0).getString("thread"));

        JSONArray thread = (JSONArray) run("get_thread", "key", WA + "/Ann");
        assertEquals(3, thread.length());
        assertEquals(a1, thread.getJSONObject(0).getString("id"));
        assertEquals("sure thing", thread.getJSONObject(2).getString("text"));

        assertEquals("at noon then", item(a2).getString("text"));
        assertEquals(now - 300, item(a2).getLong("at"));
        assertNull(item(Inbox.itemId(WA, "nope")));
    }

    @Test
    public void marksRead() throws Exception {
        String a1 = put(WA, "Ann", "Ann", "one", 300, false);
        String a2 = put(WA, "Ann", "Ann", "two", 200, false);
        put(WA, "Bob", "Bob", "three", 100, false);

        JSONObject row = (JSONObject) run("set_read", "id", a1, "read", true);
        assertTrue(row.getBoolean("read"));
        assertEquals(2, run("unread_count"));
        // An unknown id gives JSONObject.NULL rather than an error.
        assertEquals(JSONObject.NULL, run("set_read", "id", "gone.x", "read", true));

        // Only the one still unread changes.
        assertEquals(1, run("set_thread_read", "thread", WA + "/Ann", "read", true));
        assertTrue(item(a2).getBoolean("read"));
        assertEquals(1, run("unread_count"));
        assertEquals(2, run("set_thread_read", "thread", WA + "/Ann", "read", false));
        assertEquals(3, run("unread_count"));
    }

    @Test
    public void dismissesArchivesAndClearsSpaces() throws Exception {
        String a1 = put(WA, "Ann", "Ann", "one", 300, false);
        String a2 = put(WA, "Ann", "Ann", "two", 200, false);
        String a3 = put(WA, "Ann", "Ann", "three", 100, false);
        Inbox.setDone(ctx, a1, "flagged");
        Inbox.setDraft(ctx, a2, Store.o("body", "ok"));
        Inbox.setDone(ctx, a2, "drafted");

        // Two items carry a done mark (flagged and drafted), so 2; a2's draft goes with it, and a
        // second dismiss finds nothing to clear.
        assertEquals(2, run("dismiss", "thread", WA + "/Ann"));
        assertEquals("", item(a1).getString("done"));
        assertTrue(item(a2).isNull("draft"));
        assertEquals(0, run("dismiss", "thread", WA + "/Ann"));

        Inbox.setSpaces(ctx, a1, new JSONArray().put("work"));
        Inbox.setSpaces(ctx, a3, new JSONArray().put("home"));
        // No spaces argument clears a3's spaces, and the test expects a1's spaces in the same
        // thread to be cleared too.
        JSONObject cleared = (JSONObject) run("set_item_spaces", "id", a3);
        assertEquals(0, cleared.getJSONArray("spaces").length());
        assertEquals(0, item(a1).getJSONArray("spaces").length());
        assertEquals(JSONObject.NULL, run("set_item_spaces", "id", "gone.x"));

        // Chat items refuse archiving and stay stored; an unknown id gives a different message.
        assertEquals("This can't be archived from the phone.", fails("archive", "id", a3));
        assertNotNull(item(a3));
        assertEquals("no such message", fails("archive", "id", "gone.x"));
    }

    @Test
    public void retriagesAndCatchesUp() throws Exception {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // The age is chosen so this line falls 60 seconds before today's local midnight, that is,
        // yesterday.
        String old = put(WA, "Ann", "Ann", "yesterday", now - midnight.getTimeInMillis() / 1000 + 60, false);
        String fresh = put(WA, "Ann", "Ann", "fresh", 40, false);
        String sorted = put(WA, "Bob", "Bob", "sorted", 30, false);
        String done = put(WA, "Bob", "Bob", "answered", 20, false);
        put(WA, "Bob", "", "mine", 10, true);
        JSONObject triage = Store.o("kind", "reply", "urgent", false, "why", "x", "at", now, "rule", "");
        Inbox.setTriage(ctx, sorted, triage);
        Inbox.setDraft(ctx, sorted, Store.o("body", "held"));
        Inbox.setDone(ctx, sorted, "drafted");
        Inbox.setTriage(ctx, done, triage);
        Inbox.setDone(ctx, done, "answered");

        // Only fresh is queued: old is from yesterday, sorted and done are already triaged, and
        // the own line was never delivered.
        assertEquals(1, run("catch_up"));
        assertEquals(List.of(fresh), Pilot.queue(ctx));

        // Retriage clears triage, draft and done mark and appends the item to the queue after
        // fresh.
        JSONObject back = (JSONObject) run("retriage", "id", sorted);
        assertTrue(back.isNull("triage") && back.isNull("draft"));
        assertEquals("", back.getString("done"));
        assertEquals(List.of(fresh, sorted), Pilot.queue(ctx));
        // An answered message is left as it is.
        assertEquals("answered", ((JSONObject) run("retriage", "id", done)).getString("done"));
        assertEquals(2, Pilot.queue(ctx).size());
        assertEquals(JSONObject.NULL, run("retriage", "id", "gone.x"));
        assertFalse(Pilot.queue(ctx).contains(old));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void anAccountsIdsNeverStartAnothersKey() throws Exception {
        // This account id starts with WA's id, which is the case the test name guards.
        String biz = "chat:com.whatsapp.w4b";
        Phone.add(ctx, biz, "chat", "WhatsApp Business");
        String mine = put(WA, "Ann", "Ann", "hi", 20, false);
        String theirs = put(biz, "Ann", "Ann", "hi", 10, false);
        assertFalse(mine.equals(theirs));
        assertEquals(2, run("catch_up"));

        // Removing WA drops its item and queue entry but leaves the Business account's identical
        // line.
        run("remove_account", "id", WA);
        assertEquals(List.of(theirs), Pilot.queue(ctx));
        assertNull(item(mine));
        assertEquals("hi", item(theirs).getString("text"));
        assertEquals(1, run("unread_count"));
    }

    @Test
    public void keepsSixtyDaysAndAtMost1500() {
        String acc = "chat:org.pruned";
        Phone.add(ctx, acc, "chat", "Pruned");
        List<Msg> batch = new ArrayList<>();
        // At 61 days, this line is past the 60-day limit and must be gone.
        batch.add(msg(acc, "t", "Ann", "stale", now - 61 * 86400L, false));
        // 1501 lines (i from 0 to 1500), one second apart, all inside 60 days.
        for (int i = 0; i <= 1500; i++) batch.add(msg(acc, "t", "Ann", "n" + i, now - 59 * 86400L + i, false));
        Inbound.take(ctx, batch, false);

        List<JSONObject> kept = Inbox.index(ctx, acc);
        // One over the cap, so the oldest, n0, is dropped; the index is newest first, from n1500
        // down to n1.
        assertEquals(1500, kept.size());
        assertEquals(Inbox.itemId(acc, "m-n1500"), kept.get(0).optString("id"));
        assertEquals(Inbox.itemId(acc, "m-n1"), kept.get(1499).optString("id"));
        assertNull(Inbox.load(ctx, Inbox.itemId(acc, "m-stale")));
    }

    @Test
    public void myOwnAnswerSettlesWhatWaitedBeforeIt() throws Exception {
        String before = put(WA, "Ann", "Ann", "can you?", 300, false);
        String after = put(WA, "Ann", "Ann", "and this?", 100, false);
        Inbox.setDone(ctx, before, "flagged");
        Inbox.setDone(ctx, after, "flagged");

        // The own reply at 200 seconds clears the flag on the line from 300 seconds but not on the
        // later one from 100 seconds.
        put(WA, "Ann", "", "yes I can", 200, true);
        assertEquals("", item(before).getString("done"));
        assertEquals("flagged", item(after).getString("done"));

        // settle returns what it cleared, and leaves the excepted item alone.
        Inbox.setDone(ctx, before, "flagged");
        // Everything in the thread up to now is settled except before, so only after is cleared
        // and returned.
        List<JSONObject> cleared = Inbox.settle(ctx, WA + "/Ann", now, before);
        assertEquals(1, cleared.size());
        assertEquals(after, cleared.get(0).getString("id"));
        assertEquals("flagged", item(before).getString("done"));
    }
}
