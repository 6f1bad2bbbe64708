/*
 * Exercises the autopilot's commands and engine against AppServer, which Outside routes in for
 * server.example. serve() sits in front of AppServer with three switches: it can refuse every
 * request with one status, answer the profile with a chosen plan, or answer a chat request whose
 * first message mentions CLAIM: with a fixed claim. Every chat request body is also recorded.
 * setUp clears those switches and adds the chat switch account, and arrive() posts notifications
 * through ChatSource, so each test works on real inbox rows. Tests then go through
 * Commands.handle, Pilot and Server and read back items, the ledger and the settings.
 */
package io.jalberen.app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpExchange;

import io.jalberen.stubs.AppServer;
import io.jalberen.stubs.Outside;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Autopilot against the app server's stand-in: replies on request, the switch and its plan,
 *  the instructions, the ledger, the engine's triage, the model's lookups and the server sync. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AutopilotTest {

    /**
     * The package the notifications are posted under; the reply intent is aimed at it too.
     */
    private static final String APP = "org.example.chat";
    /** Test-only: the plan the profile tells (null: the stand-in's own, Free), a claim the claim
     *  check finds, a status every request is refused with; and the model requests made. */
    private static volatile String plan, claim;
    /**
     * 0 lets requests through; any other value is the HTTP status every request gets, as with 429
     * and 503 below.
     */
    private static volatile int refuse;
    /**
     * The parsed body of each chat request, in arrival order; the lookup test reads the last one.
     */
    private static final List<JSONObject> asked = new CopyOnWriteArrayList<>();
    /**
     * Static and never reset, so across all tests each notification id, request code and timestamp
     * stays distinct.
     */
    private static int n;
    private Application ctx;

    /**
     * Built once and kept for every test; only the route and the switches are reset before each
     * one.
     */
    private static AppServer server;

    private static void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        // A refusal comes before every other rule, so even the profile fails while refuse is set.
        if (refuse != 0) { Outside.send(x, refuse, "application/json", "{}"); return; }
        // The profile is answered here only when plan is set; otherwise AppServer's own profile,
        // on the Free plan, is used.
        if (plan != null && path.equals("/api/app/profile")) {
            Outside.send(x, 200, "application/json", Store.o("plan", plan, "name", "Sam Rivers").toString());
            return;
        }
        if (path.equals("/api/app/chat")) {
            // The body stream can be read only once, so it is kept as bytes, parsed, and put back
            // with setStreams for AppServer to read.
            byte[] body = x.getRequestBody().readAllBytes();
            try {
                JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
                asked.add(req);
                // Only the first message's content is checked for CLAIM:, and the answer is a bare
                // text object instead of AppServer's reply.
                if (claim != null && req.getJSONArray("messages").getJSONObject(0).getString("content").contains("CLAIM:")) {
                    Outside.send(x, 200, "application/json", Store.o("text", "CLAIM: " + claim).toString());
                    return;
                }
            } catch (Exception e) { throw new IOException(e); }
            x.setStreams(new ByteArrayInputStream(body), null);
        }
        server.handle(x);
    }

    @Before
    public void setUp() throws Exception {
        Outside.start();
        if (server == null) server = new AppServer();
        Outside.route("server.example", AutopilotTest::serve);
        ctx = RuntimeEnvironment.getApplication();
        // The static switches would carry over between tests, so each is cleared here.
        plan = claim = null;
        refuse = 0;
        asked.clear();
        // Adds the account under ChatSource.SWITCH, kind chat and named Chats, before any
        // notification is posted.
        Phone.add(ctx, ChatSource.SWITCH, "chat", "Chats");
    }

    private Object run(String cmd, Object... args) throws Exception {
        // The arguments are name, value pairs handed to Store.o, so run("undo", "id", x) passes an
        // object holding id.
        return Commands.handle(ctx, cmd, Store.o(args));
    }

    /** A chat line posted as the chat app's notification, with a reply action; its item id. */
    private String arrive(String from, String text) {
        // Adding the counter keeps each time unique even within one millisecond; the same n also
        // serves as request code and notification id.
        long at = System.currentTimeMillis() + ++n;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, n, new Intent("reply").setPackage(APP), PendingIntent.FLAG_MUTABLE);
        Notification note = new Notification.Builder(ctx, "chats").setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle(from).setContentText(text).setWhen(at)
                .addAction(new Notification.Action.Builder((Icon) null, "Reply", pi)
                        .addRemoteInput(new RemoteInput.Builder("text").build()).build()).build();
        // Handed straight to ChatSource.posted. The row is then found by matching its preview to
        // the text, so each text must be unique within a test.
        ChatSource.posted(ctx, new StatusBarNotification(APP, APP, n, null, 0, 0, 0, note, Process.myUserHandle(), at));
        for (JSONObject r : Inbox.allRows(ctx)) if (r.optString("preview").equals(text)) return r.optString("id");
        throw new AssertionError("not delivered: " + text);
    }

    /**
     * Sets the plan to plus first, since switching on is refused on the default plan.
     */
    private void autopilotOn(String... rules) throws Exception {
        plan = "plus";
        JSONArray r = new JSONArray();
        for (String t : rules) r.put(Store.o("text", t));
        run("set_autopilot", "settings", Store.o("on", true, "rules", r));
    }

    private JSONObject item(String id) { return Inbox.load(ctx, id); }

    private String why(String id) { return Store.obj(item(id), "triage").optString("why"); }

    /** The ledger's newest entry of a tool. */
    private JSONObject deed(String tool) {
        for (JSONObject d : Store.list(Pilot.deeds(ctx))) if (d.optString("tool").equals(tool)) return d;
        throw new AssertionError("no " + tool);
    }

    /** My own lines in the item's thread. */
    private List<String> sent(String id) {
        List<String> out = new ArrayList<>();
        // Reads the item's whole thread, so earlier sends to the same chat count too.
        for (JSONObject line : Inbox.thread(ctx, item(id).optString("thread")))
            if (line.optBoolean("mine")) out.add(line.optString("text"));
        return out;
    }

    /**
     * Passes only when the check throws an exception whose message equals expected. The
     * AssertionError from fail is an Error, not an Exception, so it escapes this catch and fails
     * the test.
     */
    private static void fails(String expected, Check check) {
        try { check.run(); fail("no error"); }
        catch (Exception e) { assertEquals(expected, e.getMessage()); }
    }

    interface Check { void run() throws Exception; }

    // ---------------------------------------------------------------- writing a reply on request

    @Test
    public void writeReplyAsksThenHoldsThenSends() throws Exception {
        // With an empty brief the reply stops at what it needs from the user, phrased from the
        // sender's first name and the question, and leaves no draft.
        String id = arrive("Anna Berg", "Are we still on for dinner at 7?");
        JSONObject r = (JSONObject) run("write_reply", "id", id, "brief", "", "send", false);
        assertEquals("Anna asks: Are we still on for dinner at 7?", r.getString("needs"));
        assertFalse(r.getBoolean("sent"));
        assertNull(item(id).optJSONObject("draft"));

        // A brief with send false becomes the draft body and marks the item drafted without
        // sending. Send true then sends it, clears the draft and logs the answer in the ledger.
        r = (JSONObject) run("write_reply", "id", id, "brief", "yes, see you at 7", "send", false);
        assertEquals("yes, see you at 7", r.getJSONObject("draft").getString("body"));
        assertEquals("drafted", item(id).getString("done"));
        assertTrue(sent(id).isEmpty());

        r = (JSONObject) run("write_reply", "id", id, "brief", "yes, see you at 7", "send", true);
        assertTrue(r.getBoolean("sent"));
        assertEquals("answered", item(id).getString("done"));
        assertNull(item(id).optJSONObject("draft"));
        assertEquals(List.of("yes, see you at 7"), sent(id));
        assertTrue(deed("autopilot.answer").getString("what").startsWith("Sent a reply to Anna Berg"));
        fails("no such message", () -> run("write_reply", "id", "chat%3Ax.gone", "brief", "hi"));
    }

    // ---------------------------------------------------------------- the switch

    @Test
    public void autopilotSwitchesOnOnPaidPlansOnly() throws Exception {
        // Off by default, with stats present. Switching on without a paid plan fails with the
        // AUTOPILOT_PLANS text and leaves it off.
        JSONObject got = (JSONObject) run("get_autopilot");
        assertFalse(got.getJSONObject("settings").getBoolean("on"));
        assertTrue(got.getJSONObject("stats").has("answered"));
        fails(Pilot.AUTOPILOT_PLANS, () -> run("set_autopilot", "settings", Store.o("on", true)));
        assertFalse(Pilot.settings(ctx).getBoolean("on"));

        // On plus the save keeps only the non-empty rule, stamps since and starts
        // AutopilotService; switching off later stops it.
        plan = "plus";
        JSONObject saved = (JSONObject) run("set_autopilot", "settings", Store.o("on", true, "rules",
                new JSONArray().put(Store.o("text", "Reply to Anna")).put(Store.o("text", ""))));
        assertTrue(saved.getBoolean("on"));
        assertTrue(saved.getLong("since") > 0);
        assertEquals(1, saved.getJSONArray("rules").length());
        assertEquals(AutopilotService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        // Saved while already on: the plan is not asked again.
        plan = null;
        assertTrue(((JSONObject) run("set_autopilot", "settings", Store.o("on", true))).getBoolean("on"));
        assertFalse(((JSONObject) run("set_autopilot", "settings", Store.o("on", false))).getBoolean("on"));
        assertEquals(AutopilotService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());

        // The name is trimmed, and a send mode the code doesn't know falls back to send.
        JSONObject config = (JSONObject) run("pilot_config", "send_mode", "draft", "name", " Sam R ");
        assertEquals(Store.o("send_mode", "draft", "name", "Sam R").toString(), config.toString());
        assertEquals("Sam R", Pilot.user(ctx));
        assertEquals("send", ((JSONObject) run("pilot_config", "send_mode", "other")).getString("send_mode"));
    }

    // ---------------------------------------------------------------- instructions

    @Test
    public void instructionsAreAddedChangedAndRemoved() throws Exception {
        // A given id is replaced by one starting with rule-, the text is trimmed and the rule
        // starts switched on; blank text is refused.
        JSONObject rule = (JSONObject) run("add_rule", "rule", Store.o("id", "mine", "text", "  Reply to Anna  "));
        String id = rule.getString("id");
        assertTrue(id.startsWith("rule-"));
        assertEquals("Reply to Anna", rule.getString("text"));
        assertTrue(rule.getBoolean("on"));
        fails("Say what it should do.", () -> run("add_rule", "rule", Store.o("text", "  ")));

        // The update keeps the original added time despite the 1 passed in, and a rule switched
        // off drops out of onRules.
        JSONObject changed = (JSONObject) run("update_rule", "rule", Store.o("id", id, "text", "Hold Anna", "on", false, "added", 1));
        assertEquals(rule.getLong("added"), changed.getLong("added"));
        assertFalse(changed.getBoolean("on"));
        assertTrue(Pilot.onRules(Pilot.settings(ctx)).isEmpty());
        fails("Say what it should do.", () -> run("update_rule", "rule", Store.o("id", id, "text", "")));
        fails("That rule is gone.", () -> run("update_rule", "rule", Store.o("id", "rule-x", "text", "Hi")));

        run("remove_rule", "id", id);
        assertEquals(0, Pilot.settings(ctx).getJSONArray("rules").length());

        // The seven starters have empty ids and include both a life rule and a short rule, as
        // Pilot judges them.
        JSONArray starters = (JSONArray) run("starters");
        assertEquals(7, starters.length());
        assertEquals("", starters.getJSONObject(0).getString("id"));
        assertTrue(Pilot.lifeRule(Store.list(starters)) && Pilot.shortRule(Store.list(starters)));
    }

    // ---------------------------------------------------------------- the ledger

    @Test
    public void keptFactIsUndoneFromTheLedger() throws Exception {
        // Writing a reply to a message that states a fact also keeps that fact as a note. Its
        // remember entry is logged before the draft's own entry, which leads the ledger.
        String id = arrive("Anna Berg", "My birthday is in May. Come over");
        run("write_reply", "id", id, "brief", "sure", "send", false);
        JSONObject kept = deed("autopilot.remember");
        assertEquals("Kept a note about Anna Berg: Anna's birthday is in May", kept.getString("what"));
        assertEquals("autopilot.draft", ((JSONArray) run("deeds")).getJSONObject(0).getString("tool"));
        assertTrue(Server.facts(ctx).toString().contains("Anna's birthday is in May"));

        // Undo removes the fact locally, and a forced refresh doesn't bring it back, which shows
        // the server copy went too.
        assertEquals("{\"ok\":true}", run("undo", "id", kept.getString("id")).toString());
        assertFalse(Server.facts(ctx).toString().contains("birthday"));
        Server.refresh(ctx, true);
        assertFalse(Server.facts(ctx).toString().contains("birthday"));
        // A second undo, an unknown id and a draft entry each return an error object instead of
        // throwing.
        assertEquals("already undone", ((JSONObject) run("undo", "id", kept.getString("id"))).getString("error"));
        assertEquals("no such action", ((JSONObject) run("undo", "id", "x")).getString("error"));
        assertEquals("that one cannot be taken back from here",
                ((JSONObject) run("undo", "id", deed("autopilot.draft").getString("id"))).getString("error"));
    }

    // ---------------------------------------------------------------- the engine

    @Test
    public void engineTriagesTheQueueByTheInstructions() throws Exception {
        // Each of the four instructions is meant to match one of the first four messages; the
        // fifth matches none and must be left alone.
        autopilotOn("Reply to Anna for me when she writes about dinner.", "Hold replies to Ben about the report.",
                "Tell me when someone asks about the invoice.", "Tidy every newsletter and mark it read.");
        List<JSONObject> rules = Pilot.onRules(Pilot.settings(ctx));
        String answer = arrive("Anna Berg", "Dinner was lovely last night, thanks");
        String draft = arrive("Ben Okafor", "The report is attached");
        String flag = arrive("Zoe Park", "Where is the invoice");
        String read = arrive("Letters", "This week's newsletter is out");
        String leave = arrive("Shop", "Your order receipt is ready");
        // While autopilot is on, arrivals are queued in the order they came.
        assertEquals(List.of(answer, draft, flag, read, leave), Pilot.queue(ctx));

        // After poke the service works the queue in the background, so the test polls for up to 30
        // s for the queue to empty, then destroys the service.
        ServiceController<AutopilotService> service = Robolectric.buildService(AutopilotService.class).create();
        AutopilotService.poke(ctx);
        for (long end = System.currentTimeMillis() + 30_000; !Pilot.queue(ctx).isEmpty(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) fail("the queue was not worked");
        service.destroy();

        assertEquals("answered", item(answer).getString("done"));
        assertEquals(List.of("Thanks Anna, got it: Dinner was lovely last night, thanks"), sent(answer));
        assertEquals("drafted", item(draft).getString("done"));
        assertEquals("Thanks Ben, got it: The report is attached", item(draft).getJSONObject("draft").getString("body"));
        assertEquals("flagged", item(flag).getString("done"));
        // A flag explains itself by the instruction's number and the word it matched.
        assertEquals("Instruction 3 speaks of \"invoice\".", why(flag));
        assertEquals("read", item(read).getString("done"));
        assertTrue(item(read).getBoolean("read"));
        assertEquals("", item(leave).getString("done"));
        assertEquals("", item(leave).getJSONObject("triage").getString("rule"));
        // Each instruction matched exactly one message, so rule_uses counts one use for each.
        JSONObject uses = (JSONObject) run("rule_uses");
        for (JSONObject r : rules) assertEquals(1, uses.getInt(r.getString("id")));

        // Undoing the read marks it unread again; retriage sends an unanswered one back, and
        // catch_up queues what today left untriaged.
        assertEquals("{\"ok\":true}", run("undo", "id", deed("autopilot.read").getString("id")).toString());
        assertFalse(item(read).getBoolean("read"));
        // Retriage clears an unanswered item's triage and queues it again, while an answered item
        // stays answered.
        run("retriage", "id", flag);
        assertEquals(List.of(flag), Pilot.queue(ctx));
        assertNull(item(flag).optJSONObject("triage"));
        assertEquals("answered", ((JSONObject) run("retriage", "id", answer)).getString("done"));
        // Once dropped from the queue while still untriaged, the flagged item is the one item from
        // today that catch_up finds and queues again.
        Pilot.dropQueued(ctx, flag);
        assertEquals(1, run("catch_up"));
        assertEquals(List.of(flag), Pilot.queue(ctx));
    }

    @Test
    public void repliesAreHeldByStreakClaimAndWhatOnlyIKnow() throws Exception {
        // The third dinner message in a row is held as a draft, because two answers already went
        // out in that chat.
        autopilotOn("Reply to Anna for me when she writes about dinner.", "Reply to Ben for me when he writes about lunch.");
        String[] runOf = {arrive("Anna Berg", "Dinner at the lake was great"),
                arrive("Anna Berg", "Dinner on the roof was great"), arrive("Anna Berg", "Dinner with the twins was great")};
        for (String id : runOf) Pilot.handle(ctx, id);
        assertEquals("answered", item(runOf[1]).getString("done"));
        assertEquals("drafted", item(runOf[2]).getString("done"));
        assertTrue(why(runOf[2]).endsWith("Two answers in a row here already, so this one is held for me."));

        // A question that only the user can answer is flagged, and what is needed appears in both
        // the triage reason and the flag entry's args.
        String ask = arrive("Anna Berg", "Dinner on Friday or Saturday?");
        Pilot.handle(ctx, ask);
        assertEquals("flagged", item(ask).getString("done"));
        assertTrue(why(ask).endsWith("Needs from you: Anna asks: Dinner on Friday or Saturday?"));
        assertEquals("Anna asks: Dinner on Friday or Saturday?",
                new JSONObject(deed("autopilot.flag").getString("args")).getString("needs"));

        // With claim set, the model's check reports something from outside the chat, so the lunch
        // reply is held as a draft and nothing is sent.
        claim = "a trip to Rome";
        String lunch = arrive("Ben Okafor", "Lunch was fun");
        Pilot.handle(ctx, lunch);
        assertEquals("drafted", item(lunch).getString("done"));
        assertTrue(why(lunch).contains("It would have said something not in the chat (a trip to Rome), so it is held for me."));
        assertTrue(sent(lunch).isEmpty());

        claim = null;
        // With send_mode set to draft, even a plain reply is only drafted.
        run("pilot_config", "send_mode", "draft");
        String held = arrive("Ben Okafor", "Lunch again soon");
        Pilot.handle(ctx, held);
        assertEquals("drafted", item(held).getString("done"));
    }

    @Test
    public void serverRefusalsAreNoMessagesFault() throws Exception {
        autopilotOn("Reply to Anna for me when she writes about dinner.");
        String id = arrive("Anna Berg", "Dinner was fine");
        // 429 and 503 surface as the BUSY and DOWN texts without triaging the item; once requests
        // go through again, the same item is answered.
        refuse = 429;
        fails(Server.BUSY, () -> Pilot.handle(ctx, id));
        refuse = 503;
        fails(Server.DOWN, () -> Pilot.handle(ctx, id));
        assertNull(item(id).optJSONObject("triage"));
        // Web search reports DOWN inside its result object instead of throwing.
        assertEquals(Server.DOWN, Server.webSearch("oslo").getString("error"));
        // isRefusal sets server and plan refusals apart from errors that belong to a message
        // itself.
        assertTrue(Server.isRefusal(Server.BUSY) && Server.isRefusal(Server.DOWN) && Server.isRefusal(Pilot.AUTOPILOT_PLANS));
        assertFalse(Server.isRefusal("no such message"));
        refuse = 0;
        Pilot.handle(ctx, id);
        assertEquals("answered", item(id).getString("done"));
    }

    // ---------------------------------------------------------------- lookups

    @Test
    public void modelLooksThingsUpWhileWriting() throws Exception {
        // An earlier line in another chat gives the lookups something to find, and the draft is
        // built from that search result.
        arrive("Ben Okafor", "The cabin keys are with me until Monday");
        String id = arrive("Anna Berg", "What did we say about the cabin keys? Look up the weather in Oslo. "
                + "Like I said earlier, did you talk to Ben? I moved to Lisbon");
        JSONObject r = (JSONObject) run("write_reply", "id", id, "brief", "", "send", false);
        assertEquals("From what I found: Ben Okafor: The cabin keys are with me until Monday",
                r.getJSONObject("draft").getString("body"));

        // Collects the tool results sent with the last model request, keyed by tool name. Six
        // tools answered, and each is checked for what it found.
        JSONObject looked = new JSONObject();
        for (JSONObject m : Store.list(asked.get(asked.size() - 1).getJSONArray("messages")))
            if (m.getString("role").equals("tool")) looked.put(m.getString("name"), new JSONObject(m.getString("content")));
        assertEquals(6, looked.length());
        assertTrue(looked.getJSONObject("web_search").getJSONArray("results").getJSONObject(0).getString("title").contains("Oslo"));
        assertTrue(looked.getJSONObject("search_chats").getString("lines").contains("Ben Okafor: The cabin keys"));
        assertEquals("Nothing earlier.", looked.getJSONObject("earlier_lines").getString("lines"));
        assertTrue(looked.getJSONObject("other_chats").getString("chats").contains("] Ben Okafor"));
        assertTrue(looked.getJSONObject("read_chat").getString("lines").endsWith("Ben Okafor: The cabin keys are with me until Monday"));
        assertEquals("Anna moved to Lisbon", looked.getJSONObject("remember").getString("remembered"));
        assertTrue(Server.facts(ctx).toString().contains("Anna moved to Lisbon"));
    }

    // ---------------------------------------------------------------- the plan

    @Test
    public void refreshSwitchesAutopilotOffOnFree() throws Exception {
        // A forced refresh on plus keeps autopilot on and loads the profile's name, the people and
        // the facts.
        autopilotOn();
        Server.refresh(ctx, true);
        assertTrue(Pilot.settings(ctx).getBoolean("on"));
        assertEquals("Sam Rivers", Pilot.user(ctx));
        assertEquals("p-anna", Server.people(ctx).get(0).getString("id"));
        assertEquals("Anna likes jasmine tea.", Server.facts(ctx).get(0).getString("text"));

        // With the plan back to AppServer's Free, a non-forced refresh skips the request because
        // the copy is fresh. A forced one switches autopilot off, stops the service and takes the
        // user's first name.
        plan = null;
        Server.refresh(ctx, false); // the copy is fresh: not asked again
        assertTrue(Pilot.settings(ctx).getBoolean("on"));
        Server.refresh(ctx, true);
        assertFalse(Pilot.settings(ctx).getBoolean("on"));
        assertEquals("free", Server.profile(ctx).getString("plan"));
        assertEquals("Sam", Pilot.user(ctx));
        assertEquals(AutopilotService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());

        // With every request refused, the refresh keeps the earlier copy, both people included,
        // while planNow fails with DOWN.
        refuse = 503; // a failed refresh keeps the copy
        Server.refresh(ctx, true);
        assertEquals(2, Server.people(ctx).size());
        fails(Server.DOWN, () -> Server.planNow(ctx));
    }
}
