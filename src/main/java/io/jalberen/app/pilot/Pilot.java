package io.jalberen.app.pilot;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Autopilot.
 *
 * Decides what to do with each incoming message against your instructions, then does it:
 * answers, holds a draft, flags it for you, marks it read or leaves it. Every deed is
 * written to the ledger, and some of them can be undone from there.
 */
final class Pilot {
    private Pilot() {}

    private static final String FILE = "autopilot.json";
    private static final String QUEUE = "queue.json";
    private static final String STATE = "autopilot_state.json";
    private static final String LEDGER = "ledger.json";
    private static final String CONFIG = "config.json";

    // ---------------------------------------------------------------- settings

    private static JSONObject tidy(JSONObject r) {
        String id = Store.str(r, "id");
        long added = r.optLong("added");
        return Store.o("id", id.isEmpty() ? "rule-" + Store.newId().replace("-", "") : id,
                "on", !r.has("on") || r.isNull("on") || r.optBoolean("on", true),
                "text", Store.take(Store.str(r, "text").trim(), 300),
                "added", added == 0 ? Store.now() : added);
    }

    private static JSONObject normal(JSONObject v) {
        JSONArray rules = new JSONArray();
        for (JSONObject r : Store.list(Store.arr(v, "rules"))) rules.put(tidy(r));
        return Store.o("on", v.optBoolean("on"),
                "since", v.optLong("since"),
                "seeded", v.optBoolean("seeded"),
                "seeded_writing", v.optBoolean("seeded_writing"),
                "rules", rules);
    }

    static JSONObject settings(Context c) {
        synchronized (Store.LOCK) {
            JSONObject raw = Store.read(c, FILE);
            JSONObject v = normal(raw);
            if (!v.toString().equals(raw.toString())) Store.write(c, FILE, v);
            return v;
        }
    }

    // Saves an edited sheet, stamping "since" when the switch goes on.
    static JSONObject setSettings(Context c, JSONObject body) {
        synchronized (Store.LOCK) {
            JSONObject prev = settings(c);
            JSONObject next = normal(body);
            if (next.optBoolean("on") && !prev.optBoolean("on")) Store.put(next, "since", Store.now());
            // An instruction you cleared before typing anything is not an instruction.
            JSONArray kept = new JSONArray();
            for (JSONObject r : Store.list(Store.arr(next, "rules")))
                if (!r.optString("text").isEmpty()) kept.put(r);
            Store.put(next, "rules", kept);
            // A seeded sheet counts as seeded for writing too.
            if (next.optBoolean("seeded")) Store.put(next, "seeded_writing", true);
            Store.write(c, FILE, next);
            return next;
        }
    }

    // Adds one instruction. An instruction with no instruction in it is not one.
    static JSONObject addRule(Context c, JSONObject body) throws Exception {
        synchronized (Store.LOCK) {
            JSONObject r = Store.copy(body);
            r.remove("id");
            r.remove("added");
            JSONObject rule = tidy(r);
            if (rule.optString("text").isEmpty()) throw new Exception("Say what it should do.");
            JSONObject cur = settings(c);
            Store.arr(cur, "rules").put(rule);
            Store.write(c, FILE, cur);
            return rule;
        }
    }

    static JSONObject updateRule(Context c, JSONObject body) throws Exception {
        synchronized (Store.LOCK) {
            JSONObject cur = settings(c);
            JSONArray rules = Store.arr(cur, "rules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject r = rules.getJSONObject(i);
                if (!r.optString("id").equals(Store.str(body, "id"))) continue;
                JSONObject next = Store.copy(body);
                Store.put(next, "added", r.optLong("added"));
                JSONObject rule = tidy(next);
                if (rule.optString("text").isEmpty()) throw new Exception("Say what it should do.");
                rules.put(i, rule);
                Store.write(c, FILE, cur);
                return rule;
            }
            throw new Exception("That rule is gone.");
        }
    }

    static void removeRule(Context c, String id) {
        synchronized (Store.LOCK) {
            JSONObject cur = settings(c);
            JSONArray next = new JSONArray();
            for (JSONObject r : Store.list(Store.arr(cur, "rules")))
                if (!r.optString("id").equals(id)) next.put(r);
            Store.put(cur, "rules", next);
            Store.write(c, FILE, cur);
        }
    }

    // The instructions a new sheet starts with, typed out so they can be edited.
    static JSONArray starters() {
        JSONArray out = new JSONArray();
        String[] seeds = {
                "Reply for me when people I know just need an answer.",
                "Hold anything from someone I don't know that needs a reply, and tell me.",
                "Tell me when someone asks me to do or deliver something.",
                "Tidy newsletters, receipts and notifications.",
                "Ignore spam.",
                LIFE_RULE,
                SHORT_RULE,
        };
        for (String s : seeds) out.put(Store.o("id", "", "on", true, "text", s, "added", 0));
        return out;
    }

    static List<JSONObject> onRules(JSONObject s) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : Store.list(Store.arr(s, "rules")))
            if (r.optBoolean("on", true) && !r.optString("text").isEmpty()) out.add(r);
        return out;
    }

    // True when the text contains any of the words.
    private static boolean any(String t, String... words) {
        for (String w : words) if (t.contains(w)) return true;
        return false;
    }

    static final String LIFE_RULE =
            "Hold questions about my day, my plans or where I am for me; don't answer those on your own.";
    static final String SHORT_RULE =
            "Keep replies as short and vague as the moment allows; never add details I didn't give you.";
    static final String NEEDS = "Needs from you: ";

    // True when some instruction holds questions about my life for me, found by keywords.
    static boolean lifeRule(List<JSONObject> rules) {
        for (JSONObject r : rules) {
            String t = r.optString("text").toLowerCase(Locale.ROOT);
            if (any(t, "my day", "my life", "my plans", "where i am", "what i'm doing",
                    "what i am doing", "how i am", "how i'm doing")
                    && any(t, "hold", "don't answer", "do not answer", "ask me", "tell me",
                            "never answer"))
                return true;
        }
        return false;
    }

    // True when some instruction asks for short, vague replies, found by keywords.
    static boolean shortRule(List<JSONObject> rules) {
        for (JSONObject r : rules) {
            String t = r.optString("text").toLowerCase(Locale.ROOT);
            if (any(t, "short", "vague", "brief", "as little", "no more than", "minimal")
                    && any(t, "repl", "answer", "say", "write", "message")) return true;
        }
        return false;
    }

    // The instruction that tidies bulk traffic, if there is one.
    static JSONObject tidyRule(List<JSONObject> rules) {
        for (JSONObject r : rules) {
            String t = r.optString("text").toLowerCase(Locale.ROOT);
            if (any(t, "newsletter", "receipt", "notification", "noise", "tidy", "mark it read",
                    "mark read", "bulk")) return r;
        }
        return null;
    }

    // ---------------------------------------------------------------- gating

    // A message earns work here if the switch is on, it isn't one of mine, it has not
    // been triaged already, and it landed after the switch went on.
    static boolean wants(JSONObject s, JSONObject row) {
        return s.optBoolean("on") && !row.optBoolean("mine")
                && row.optJSONObject("triage") == null
                && row.optLong("at") >= s.optLong("since");
    }

    // For display: how many triaged messages each rule carried over the last few days.
    static JSONObject ruleUses(Context c, int days) {
        long since = Store.now() - days * 86400L;
        JSONObject out = new JSONObject();
        for (JSONObject r : Inbox.rows(c, Accounts.ids(c))) {
            if (!r.optBoolean("triaged") || r.optLong("at") < since) continue;
            JSONObject row = Inbox.load(c, r.optString("id"));
            String id = row == null ? "" : Store.obj(row, "triage").optString("rule");
            if (!id.isEmpty()) Store.put(out, id, out.optInt(id) + 1);
        }
        return out;
    }

    // ---------------------------------------------------------------- account config

    static final String AUTOPILOT_PLANS = "Autopilot is on Plus, Pro and Max.";

    static JSONObject config(Context c) {
        JSONObject raw = Store.read(c, CONFIG);
        return Store.o(
                "send_mode", "draft".equals(Store.str(raw, "send_mode")) ? "draft" : "send",
                "name", Store.str(raw, "name"));
    }

    static JSONObject setConfig(Context c, JSONObject body) {
        synchronized (Store.LOCK) {
            JSONObject cur = Store.read(c, CONFIG);
            if (body.has("send_mode") && !body.isNull("send_mode"))
                Store.put(cur, "send_mode", "draft".equals(Store.str(body, "send_mode")) ? "draft" : "send");
            // The name the Autopilot signs under, which need not be the name on the profile.
            if (body.has("name") && !body.isNull("name"))
                Store.put(cur, "name", Store.str(body, "name").trim());
            Store.write(c, CONFIG, cur);
        }
        return config(c);
    }

    static boolean draftMode(Context c) {
        return "draft".equals(config(c).optString("send_mode"));
    }

    // Who the reply is signed for: the configured name, else the profile's name, else
    // the local part of the profile's e-mail.
    static String user(Context c) {
        String set = config(c).optString("name");
        if (!set.isEmpty()) return set;
        JSONObject p = Server.profile(c);
        String name = Store.obj(p, "settings").optString("name").trim();
        if (name.isEmpty()) name = Store.str(p, "name").trim();
        if (name.isEmpty()) {
            String mail = Store.str(p, "email");
            name = mail.contains("@") ? mail.substring(0, mail.indexOf('@')) : mail;
        }
        return name;
    }

    // Switches the Autopilot off on a Free plan.
    static void gate(Context c) {
        JSONObject p = Server.profile(c);
        if (!"free".equalsIgnoreCase(Store.str(p, "plan"))) return;
        JSONObject s = settings(c);
        if (!s.optBoolean("on")) return;
        Store.put(s, "on", false);
        setSettings(c, s);
        AutopilotService.stop(c);
        Store.log("switched Autopilot off: it is on Plus, Pro and Max");
        Events.emit("inbox", Store.o("account", "", "added", 0));
    }

    // ---------------------------------------------------------------- decision

    // What triage has decided about a message.
    static final class Dec {
        boolean urgent;
        String rule = "";     // id of the instruction it satisfies, or ""
        String act = "tell";  // answer | draft | read | leave | send | tell
        String to = "";       // who it goes to, for a forward
        String kind = "reply";
        String why = "";
    }

    // The kinds a decision may name.
    private static final String[] KINDS =
            {"reply", "question", "task", "fyi", "handoff", "junk"};

    // Local parts of mailboxes that machines send from. A dot or dash after one of
    // these is covered too.
    private static final String[] ROBOTS = {
            "noreply", "no-reply", "no_reply", "donotreply", "do-not-reply",
            "notifications", "notification", "newsletter", "news",
            "mailer-daemon", "postmaster", "bounce", "bounces", "alerts"};

    // Bulk mail and machine senders, decided without asking the model: read under the
    // tidy instruction if there is one, otherwise left.
    static Dec obvious(JSONObject row, List<JSONObject> rules) {
        String reason = null;
        if (row.optBoolean("bulk")) {
            reason = "bulk mail headers";
        } else {
            String addr = Store.obj(row, "from").optString("address");
            String local = (addr.contains("@") ? addr.substring(0, addr.indexOf('@')) : addr)
                    .toLowerCase(Locale.ROOT);
            if (local.contains("+")) local = local.substring(0, local.indexOf('+'));
            for (String b : ROBOTS) {
                if (local.equals(b) || local.startsWith(b + ".") || local.startsWith(b + "-")) {
                    reason = "sent by a machine (" + local + "@)";
                    break;
                }
            }
        }
        if (reason == null) return null;
        JSONObject tidy = tidyRule(rules);
        Dec d = new Dec();
        d.rule = tidy == null ? "" : tidy.optString("id");
        d.act = tidy != null ? "read" : "leave";
        d.kind = "fyi";
        d.why = reason;
        return d;
    }

    // Reads the model's JSON decision. "rule" is the 1-based number of an instruction.
    static Dec parseDecision(String reply, List<JSONObject> rules) {
        Dec d = new Dec();
        d.why = "could not read the decision";
        int start = reply.indexOf('{');
        int end = reply.lastIndexOf('}');
        if (start < 0 || end < start) return d;
        JSONObject v;
        try { v = new JSONObject(reply.substring(start, end + 1)); } catch (Exception e) { return d; }
        Object r = v.opt("rule");
        long n = r instanceof Integer || r instanceof Long ? ((Number) r).longValue() : 0L;
        if (r instanceof String) {
            try { n = Long.parseLong(((String) r).trim()); } catch (NumberFormatException ignored) {}
        }
        d.rule = n >= 1 && n <= rules.size() ? rules.get((int) n - 1).optString("id") : "";
        switch (Store.str(v, "do").trim().toLowerCase(Locale.ROOT)) {
            case "answer":
            case "reply":
                d.act = "answer";
                break;
            case "ignore":
            case "leave":
                d.act = "leave";
                break;
            case "forward":
            case "send":
                d.act = "send";
                break;
            case "hold":
            case "draft":
                d.act = "draft";
                break;
            case "read":
                d.act = "read";
                break;
            default:
                d.act = "tell";
                break;
        }
        String kind = Store.str(v, "kind").trim().toLowerCase(Locale.ROOT);
        d.kind = "reply";
        for (String k : KINDS) if (k.equals(kind)) d.kind = kind;
        d.urgent = v.optBoolean("urgent") || "true".equals(Store.str(v, "urgent"));
        d.to = Store.take(Store.str(v, "to").trim(), 80);
        String why = Store.take(Store.str(v, "why").trim(), 200);
        d.why = why.isEmpty() ? "no reason given" : why;
        return d;
    }

    // Lower-cased letters and digits, with each run of anything else made one space.
    static String plainName(String s) {
        StringBuilder out = new StringBuilder();
        boolean gap = false;
        for (int i : s.toLowerCase(Locale.ROOT).codePoints().toArray()) {
            if (Character.isLetterOrDigit(i)) {
                out.appendCodePoint(i);
                gap = false;
            } else if (!gap && out.length() > 0) {
                out.append(' ');
                gap = true;
            }
        }
        return out.toString().trim();
    }

    // True when the chosen instruction names the sender or the chat: the whole name as
    // words, or every word of at least four bytes in it.
    static boolean ruleNames(List<JSONObject> rules, String ruleId, JSONObject row) {
        JSONObject rule = null;
        for (JSONObject r : rules) if (r.optString("id").equals(ruleId)) rule = r;
        if (rule == null) return false;
        String hay = " " + plainName(rule.optString("text")) + " ";
        for (String n : new String[] {row.optString("subject"), Store.obj(row, "from").optString("name")}) {
            String who = plainName(n);
            if (Brain.bytes(who) < 3) continue;
            if (hay.contains(" " + who + " ")) return true;
            List<String> words = new ArrayList<>();
            for (String w : who.split(" ")) if (Brain.bytes(w) >= 4) words.add(w);
            if (words.isEmpty()) continue;
            boolean all = true;
            for (String w : words) if (!hay.contains(" " + w + " ")) all = false;
            if (all) return true;
        }
        return false;
    }

    // Who the sender is: a card of mine, else a name saved in the phone's contacts.
    // Any failure of the contacts lookup reads as not known.
    static Ctx context(Context c, JSONObject row) {
        Ctx out = new Ctx();
        List<JSONObject> people = Server.people(c);
        String id = row.optString("person");
        if (id.isEmpty()) id = Inbound.personFor(row, people);
        String email = Store.obj(row, "from").optString("address");
        for (JSONObject p : people) if (!id.isEmpty() && id.equals(p.optString("id"))) out.card = p;
        if (out.card == null && !email.isEmpty())
            for (JSONObject p : people) for (String e : Store.strings(Store.arr(p, "emails")))
                if (e.equalsIgnoreCase(email)) out.card = p;
        if (out.card == null && !email.isEmpty()) {
            try { out.phoneName = Contacts.name(c, email); } catch (Exception ignored) {}
            if (out.phoneName != null && out.phoneName.trim().isEmpty()) out.phoneName = null;
        }
        if (out.card == null && out.phoneName == null && namedByContacts(row)) {
            String n = Store.obj(row, "from").optString("name");
            try { if (Contacts.saved(c, n)) out.phoneName = n; } catch (Exception ignored) {}
        }
        out.known = out.card != null || out.phoneName != null;
        return out;
    }

    // Messengers whose sender names come from the phone's contacts.
    private static boolean namedByContacts(JSONObject row) {
        String acct = row.optString("account");
        return "whatsapp".equals(row.optString("kind")) || acct.equals("chat:com.whatsapp")
                || acct.equals("chat:com.whatsapp.w4b")
                || acct.equals("chat:org.thoughtcrime.securesms")
                || acct.equals("chat:com.google.android.apps.messaging");
    }

    // The line that tells the model who the sender is.
    private static String whoLine(Ctx c, JSONObject row) {
        JSONObject from = Store.obj(row, "from");
        String rawSubject = row.optString("subject");
        boolean mail = Inbox.isMail(row.optString("kind"));
        String phoneOnly = !mail && !rawSubject.trim().isEmpty()
                && !plainName(rawSubject).equals(plainName(from.optString("name")))
                ? " The chat is saved in my phone as \"" + rawSubject.trim() + "\"." : "";
        String name = c.card != null ? c.card.optString("name") : c.phoneName;
        return name != null ? "The sender is " + name + ", someone I know." + phoneOnly
                : "The sender is not on a card of mine." + phoneOnly;
    }

    static final int ANSWER = 0, DRAFT = 1, FLAG = 2, READ = 3, LEAVE = 4;

    // What is done with a decided message. Without an instruction behind it, anything
    // that wants a response is flagged and the rest is left.
    static int actionFor(Dec d, Ctx c) {
        boolean substantive = d.kind.equals("reply") || d.kind.equals("question")
                || d.kind.equals("task") || d.kind.equals("handoff");
        if (d.rule.isEmpty()) return substantive ? FLAG : LEAVE;
        switch (d.act) {
            case "answer":
            case "draft":
                if (!substantive) return d.kind.equals("fyi") ? READ : LEAVE;
                // Tasks are flagged, and replies to strangers are held.
                if (d.act.equals("draft")) return DRAFT;
                if (d.kind.equals("task")) return FLAG;
                if (!c.known) return DRAFT;
                return ANSWER;
            case "read":
                return READ;
            case "leave":
                return LEAVE;
            default:
                return FLAG; // "tell" and "send": surface it, make no reply
        }
    }

    // ---------------------------------------------------------------- a run of replies

    // Key for a reply by its thread and its own words, for messages that carry no id.
    private static String textKey(String threadKey, String text) {
        return "text:" + Store.hex16(Store.fnv(threadKey + "\n" + Store.squash(Brain.ownWords(text))));
    }

    // Autopilot replies in this thread since the last one I wrote myself.
    static int streak(Context c, String threadKey) {
        JSONObject state = Store.read(c, STATE);
        long manual = Store.obj(state, "manual").optLong(threadKey);
        List<String> mine = Store.strings(Store.arr(state, "mine"));
        // My own messages in the thread that the Autopilot didn't send count as manual.
        for (JSONObject m : Inbox.thread(c, threadKey))
            if (m.optBoolean("mine") && m.optLong("at") > manual
                    && !mine.contains(m.optString("message_id"))
                    && !mine.contains(textKey(threadKey, m.optString("text"))))
                manual = m.optLong("at");
        JSONArray t = Store.arr(Store.obj(state, "threads"), threadKey);
        int n = 0;
        for (int i = 0; i < t.length(); i++) if (t.optLong(i) > manual) n++;
        return n;
    }

    // Notes an Autopilot reply in a thread, by its message id if it has one and by its
    // text either way.
    static void noteAnswered(Context c, String threadKey, String messageId, String text) {
        synchronized (Store.LOCK) {
            JSONObject state = Store.read(c, STATE);
            JSONObject threads = Store.obj(state, "threads");
            JSONObject manual = Store.obj(state, "manual");
            JSONArray mine = Store.arr(state, "mine");
            JSONArray t = Store.arr(threads, threadKey);
            t.put(Store.now());
            Store.put(threads, threadKey, t);
            if (!messageId.isEmpty()) mine.put(messageId);
            mine.put(textKey(threadKey, text));

            // Prune: keep a week of times and the last 500 keys.
            long cutoff = Store.now() - 7 * 86400L;
            JSONObject keepT = new JSONObject();
            JSONObject keepM = new JSONObject();
            for (Iterator<String> it = threads.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONArray keep = new JSONArray();
                JSONArray src = Store.arr(threads, k);
                for (int i = 0; i < src.length(); i++)
                    if (src.optLong(i) > cutoff) keep.put(src.optLong(i));
                if (keep.length() > 0) Store.put(keepT, k, keep);
            }
            for (Iterator<String> it = manual.keys(); it.hasNext(); ) {
                String k = it.next();
                if (manual.optLong(k) > cutoff) Store.put(keepM, k, manual.optLong(k));
            }
            JSONArray keepMine = new JSONArray();
            for (int i = Math.max(0, mine.length() - 500); i < mine.length(); i++) keepMine.put(mine.optString(i));

            Store.write(c, STATE, Store.o("threads", keepT, "manual", keepM, "mine", keepMine));
        }
    }

    // A reply sent by hand, which ends the run.
    static void noteManual(Context c, String threadKey) {
        synchronized (Store.LOCK) {
            JSONObject state = Store.read(c, STATE);
            JSONObject manual = Store.obj(state, "manual");
            Store.put(manual, threadKey, Store.now());
            Store.put(state, "manual", manual);
            Store.write(c, STATE, state);
        }
    }

    // The arrival side of noteAnswered: is this message one of ours coming back? It is
    // recognised by its text.
    static boolean pilots(Context c, String threadKey, String text) {
        return Store.strings(Store.arr(Store.read(c, STATE), "mine"))
                .contains(textKey(threadKey, text));
    }

    // ---------------------------------------------------------------- queue

    static List<String> queue(Context c) {
        return Store.strings(Store.arr(Store.read(c, QUEUE), "ids"));
    }

    static void pushQueue(Context c, List<String> ids) {
        synchronized (Store.LOCK) {
            List<String> q = queue(c);
            for (String id : ids) if (!q.contains(id)) q.add(id);
            Store.write(c, QUEUE, Store.o("ids", new JSONArray(q)));
        }
    }

    static void dropQueued(Context c, String id) {
        synchronized (Store.LOCK) {
            List<String> q = queue(c);
            q.remove(id);
            Store.write(c, QUEUE, Store.o("ids", new JSONArray(q)));
        }
    }

    // Drops a removed account's messages from the queue.
    static void dropAccount(Context c, String account) {
        synchronized (Store.LOCK) {
            String prefix = Inbox.key(account) + ".";
            List<String> q = queue(c);
            q.removeIf(id -> id.startsWith(prefix));
            Store.write(c, QUEUE, Store.o("ids", new JSONArray(q)));
        }
    }

    // ---------------------------------------------------------------- counts for the sheet

    static int flagged, answered, read, drafted, forwarded, queued;

    static synchronized void bump(String what) {
        switch (what) {
            case "answered": answered++; break;
            case "drafted": drafted++; break;
            case "forwarded": forwarded++; break;
            case "flagged": flagged++; break;
            case "read": read++; break;
        }
    }

    static synchronized JSONObject stats() {
        return Store.o("answered", answered, "drafted", drafted, "forwarded", forwarded,
                "flagged", flagged, "read", read, "queued", queued);
    }

    // ---------------------------------------------------------------- the ledger

    static void record(Context c, String tool, String what, JSONObject args, boolean ok, String undo) {
        synchronized (Store.LOCK) {
            JSONObject raw = Store.read(c, LEDGER);
            JSONArray items = Store.arr(raw, "items");
            items.put(Store.o("id", Store.newId(), "tool", tool, "what", what,
                    "args", args.toString(), "ok", ok, "at", Store.now(),
                    "chat", "", "undo", undo, "undone", false));
            JSONArray kept = new JSONArray();
            for (int i = Math.max(0, items.length() - 500); i < items.length(); i++) kept.put(items.opt(i));
            Store.write(c, LEDGER, Store.o("items", kept));
        }
    }

    static JSONArray deeds(Context c) {
        JSONObject raw = Store.read(c, LEDGER);
        JSONArray items = Store.arr(raw, "items");
        JSONArray out = new JSONArray();
        for (int i = items.length() - 1; i >= 0; i--) out.put(items.opt(i));
        return out;
    }

    // ---------------------------------------------------------------- undo

    // Sets the read mark locally, then at the source in the background. Null when the
    // message is gone.
    static JSONObject markReadEverywhere(Context c, String id, boolean read) {
        JSONObject row = Inbox.setRead(c, id, read);
        if (row == null) return null;
        new Thread(() -> {
            Account a = Accounts.get(c, row.optString("account"));
            if (a == null) return;
            try { Sources.of(a).setRead(c, a, Inbound.msgOf(row), read); }
            catch (Exception e) { Store.log("mark read failed: " + e.getMessage()); }
        }).start();
        return Inbox.row(row);
    }

    static JSONObject undo(Context c, String id) {
        synchronized (Store.LOCK) {
            JSONObject raw = Store.read(c, LEDGER);
            JSONArray items = Store.arr(raw, "items");
            JSONObject it = null;
            for (JSONObject i : Store.list(items)) if (i.optString("id").equals(id)) it = i;
            if (it == null) return Store.o("error", "no such action");
            if (it.optBoolean("undone")) return Store.o("error", "already undone");
            String undo = Store.str(it, "undo");
            if (undo.isEmpty()) return Store.o("error", "that one cannot be taken back from here");
            JSONObject out;
            if (it.optString("tool").equals("autopilot.read"))
                out = markReadEverywhere(c, undo, false) != null ? Store.o("ok", true)
                        : Store.o("error", "that message is gone");
            else if (it.optString("tool").equals("autopilot.remember")) {
                try { Server.forget(c, undo); out = Store.o("ok", true); }
                catch (Exception e) { out = Store.o("error", why(e)); }
            } else out = Store.o("error", "nothing to undo for that tool");
            if (!out.has("error")) {
                Store.put(it, "undone", true);
                Store.write(c, LEDGER, Store.o("items", items));
                Store.log("undid: " + it.optString("what"));
            }
            return out;
        }
    }

    // ---------------------------------------------------------------- actions

    static String replySubject(String s) {
        s = s.trim();
        return s.toLowerCase(Locale.ROOT).startsWith("re:") ? s : "Re: " + s;
    }

    private static JSONObject triage(Dec d, String why) {
        return Store.o("kind", d.kind, "urgent", d.urgent, "why", why,
                "at", Store.now(), "rule", d.rule);
    }

    // A reply held for me, addressed back to the sender or the chat.
    static JSONObject held(JSONObject row, String text) {
        boolean mail = Inbox.isMail(row.optString("kind"));
        JSONObject to = mail ? Store.obj(row, "from")
                : Store.o("name", row.optString("subject"),
                    "address", Store.obj(row, "msg").optString("thread"));
        return Store.o("to", new JSONArray().put(to),
                "subject", mail ? replySubject(row.optString("subject")) : "",
                "body", text.trim(), "from", row.optString("account"),
                "note", "", "at", Store.now(), "forward", false);
    }

    // Sends the reply, or in draft mode files it as a draft on a mail account. True when
    // it was sent.
    static boolean sendOrFile(Context c, JSONObject row, String body) throws Exception {
        Account a = Accounts.get(c, row.optString("account"));
        if (a == null) throw new Exception("its account is gone");
        Msg m = Inbound.msgOf(row);
        if (draftMode(c) && Inbox.isMail(a.kind)) {
            Sources.of(a).draft(c, a, m, body.trim());
            return false;
        }
        Sources.of(a).reply(c, a, m, body.trim());
        return true;
    }

    private static String why(Exception e) {
        return e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : e.toString();
    }

    // The model's job for this message, with what is known about the sender.
    private static Brain.Job job(Context c, JSONObject row, Ctx ctx) {
        List<JSONObject> people = new ArrayList<>();
        if (ctx.card != null)
            people.add(Store.o("name", ctx.card.optString("name"),
                    "email", Store.arr(ctx.card, "emails").optString(0, ""),
                    "role", ctx.card.optString("role"),
                    "nick", ctx.card.optString("nick"),
                    "language", ctx.card.optString("language")));
        else if (ctx.phoneName != null) people.add(Store.o("name", ctx.phoneName));
        return new Brain.Job(c, row, Accounts.get(c, row.optString("account")), user(c), people);
    }

    private static List<String> texts(List<JSONObject> rules) {
        List<String> out = new ArrayList<>();
        for (JSONObject r : rules) out.add(r.optString("text"));
        return out;
    }

    // One message, end to end: decide it against the instructions, then do the thing.
    static void handle(Context c, String id) throws Exception {
        JSONObject s = settings(c);
        JSONObject row = Inbox.load(c, id);
        if (row == null || !wants(s, row)) return;

        Server.refresh(c, false);
        String kind = row.optString("kind");
        boolean mail = Inbox.isMail(kind);
        String threadKey = row.optString("thread");

        Ctx ctx = context(c, row);
        List<JSONObject> rules = onRules(s);
        Brain.Job job = job(c, row, ctx);

        Dec d = obvious(row, rules);
        if (d == null) d = parseDecision(Brain.decide(job, whoLine(ctx, row), texts(rules)), rules);

        // An instruction that names the sender makes them known.
        if (!ctx.known && ruleNames(rules, d.rule, row)) ctx.known = true;

        int act = actionFor(d, ctx);
        String why = d.why;
        int limit = mail ? 3 : 2;
        if (act == ANSWER && streak(c, threadKey) >= limit) {
            why += " " + (limit == 2 ? "Two" : "Three") + " answers in a row here already, so this one is held for me.";
            act = DRAFT;
        }
        // In draft mode, chat replies are held too.
        if (act == ANSWER && !mail && draftMode(c)) act = DRAFT;
        if (d.rule.isEmpty() && act == FLAG) why += " No instruction covers this.";
        if (!d.rule.isEmpty() && d.act.equals("send")) why += " Passing messages on can't be done from the phone yet.";

        Inbox.setTriage(c, id, triage(d, why));

        String done = "flagged";
        JSONObject args = Store.o("kind", d.kind, "urgent", d.urgent, "why", why, "item", id, "rule", d.rule);
        String who = Brain.shortName(Store.obj(row, "from"));
        String what = row.optString("subject");

        switch (act) {
            case READ:
                done = "read";
                markReadEverywhere(c, id, true);
                record(c, "autopilot.read", "Marked read: " + who + ", \"" + what + "\"", args, true, id);
                break;
            case LEAVE:
                done = "";
                break;
            case FLAG:
                record(c, "autopilot.flag", "Needs you: " + who + ", \"" + what + "\"", args, true, null);
                break;
            case ANSWER:
            case DRAFT: {
                Brain.Out p = Brain.autoReply(job, "", "", lifeRule(rules), shortRule(rules));
                if (p.needs != null) {
                    // It can't answer without something from me: flag it and say what.
                    String reason = why + " " + NEEDS + p.needs + (p.needs.endsWith("?") ? "" : ".");
                    Inbox.setTriage(c, id, triage(d, reason));
                    args = Store.o("kind", d.kind, "why", reason, "item", id, "rule", d.rule, "needs", p.needs);
                    record(c, "autopilot.flag", "Needs you: " + who + ", \"" + what + "\"", args, true, null);
                    break;
                }
                String text = p.text;
                // Checked before it is sent: a reply that claims something not in the chat
                // is held instead.
                if (act == ANSWER) {
                    String fail;
                    try { fail = Brain.checkClaims(job, text, lifeRule(rules)); }
                    catch (Exception e) { fail = "the second look failed: " + why(e); }
                    if (fail != null) {
                        why += " It would have said something not in the chat (" + fail + "), so it is held for me.";
                        Inbox.setTriage(c, id, triage(d, why));
                        Store.log("autopilot held a reply to " + who + ": " + fail);
                        act = DRAFT;
                    }
                }
                args = Store.o("kind", d.kind, "urgent", d.urgent, "why", why, "item", id, "rule", d.rule);
                if (act == ANSWER) {
                    try {
                        noteAnswered(c, threadKey, sendOrFile(c, row, text) ? Inbound.storeSent(c, row, text) : "", text);
                        done = "answered";
                        record(c, "autopilot.answer", "Answered " + who + ", \"" + what + "\"",
                                Store.o("why", why, "kind", d.kind, "body", text, "item", id, "rule", d.rule), true, null);
                    } catch (Exception e) {
                        // Kept as a draft so the reply is not lost.
                        Store.log("autopilot send failed: " + why(e));
                        done = "drafted";
                        record(c, "autopilot.answer", "Tried to answer " + who + ", \"" + what + "\": " + why(e),
                                args, false, null);
                        Inbox.setDraft(c, id, held(row, text));
                        Inbox.setTriage(c, id, triage(d, why + " Not sent: " + why(e)));
                    }
                } else {
                    done = "drafted";
                    Inbox.setDraft(c, id, held(row, text));
                    record(c, "autopilot.draft", "Drafted a reply to " + who + ", \"" + what + "\"", args, true, null);
                }
                break;
            }
            default: break;
        }
        Inbox.setDone(c, id, done);
        bump(done);
        Events.emit("inbox", Store.o("account", row.optString("account"), "added", 0));
        Events.emit("did", new JSONObject());
    }

    // What it had to ask, pulled out of the reason a flag is recorded with.
    static String needsOf(String why) {
        int i = why.lastIndexOf(NEEDS);
        return i < 0 ? "" : why.substring(i + NEEDS.length()).trim().replaceAll("\\.+$", "");
    }

    // Writes a reply on request, from my brief and what I supplied (or what it last
    // asked for), then sends it or holds it. Returns {needs, sent, draft}.
    static JSONObject writeReply(Context c, String id, String brief,
                                 String checked, boolean send) throws Exception {
        JSONObject row = Inbox.load(c, id);
        if (row == null) throw new Exception("no such message");
        String what = !checked.trim().isEmpty() ? checked.trim() : needsOf(Store.obj(row, "triage").optString("why"));
        Ctx ctx = context(c, row);
        List<JSONObject> rules = onRules(settings(c));
        Brain.Out p = Brain.autoReply(job(c, row, ctx), brief, what, lifeRule(rules), shortRule(rules));
        if (p.needs != null)
            return Store.o("needs", p.needs, "sent", false, "draft", null);
        boolean mail = Inbox.isMail(row.optString("kind"));
        String name = Brain.shortName(Store.obj(row, "from")), subject = mail ? replySubject(row.optString("subject")) : "";
        if (send) {
            if (sendOrFile(c, row, p.text)) Inbound.storeSent(c, row, p.text);
            Inbox.setDraft(c, id, null);
            Inbox.setDone(c, id, "answered");
            noteManual(c, row.optString("thread"));
            Inbox.settle(c, row.optString("thread"), row.optLong("at"), id);
            record(c, "autopilot.answer", "Sent a reply to " + name + ", \"" + subject + "\", as you asked",
                    Store.o("item", id, "body", p.text, "brief", brief, "asked", true),
                    true, null);
            bump("answered");
            return Store.o("needs", "", "sent", true, "draft", null);
        }
        JSONObject draft = held(row, p.text);
        Inbox.setDraft(c, id, draft);
        Inbox.setDone(c, id, "drafted");
        record(c, "autopilot.draft", "Drafted a reply to " + name + ", \"" + subject + "\", as you asked",
                Store.o("item", id, "brief", brief, "asked", true), true, null);
        bump("drafted");
        return Store.o("needs", "", "sent", false, "draft", draft);
    }

    // Sends the held reply, or the edited text if there is one.
    static void sendDraft(Context c, String id, String body) throws Exception {
        JSONObject row = Inbox.load(c, id);
        if (row == null) throw new Exception("no such message");
        JSONObject draft = row.optJSONObject("draft");
        if (draft == null) throw new Exception("nothing held for this message");
        String text = body.trim().isEmpty() ? draft.optString("body") : body.trim();

        if (sendOrFile(c, row, text)) Inbound.storeSent(c, row, text);
        Inbox.setDraft(c, id, null);
        Inbox.setDone(c, id, "answered");
        noteManual(c, row.optString("thread"));
        Inbox.settle(c, row.optString("thread"), row.optLong("at"), id);

        List<String> names = new ArrayList<>();
        for (JSONObject p : Store.list(Store.arr(draft, "to"))) names.add(Brain.shortName(p));
        record(c, "autopilot.answer", "Sent \"" + draft.optString("subject") + "\" to " + TextUtils.join(", ", names),
                Store.o("item", id, "body", text, "held", true), true, null);
    }

    // Discards a held reply.
    static void discardDraft(Context c, String id) throws Exception {
        if (Inbox.setDraft(c, id, null) == null) throw new Exception("no such message");
        // The triage stays; only the done mark is cleared.
        Inbox.setDone(c, id, "");
    }

    // ---------------------------------------------------------------- retriage

    // Sends a message back through the loop as if it had just arrived: its decision,
    // held reply and done mark are cleared and it is queued. Answered and forwarded
    // messages are left as they are.
    static JSONObject retriage(Context c, String id) {
        JSONObject row = Inbox.load(c, id);
        if (row == null) return null;
        if (row.optString("done").equals("answered") || row.optString("done").equals("forwarded"))
            return row;
        row = Inbox.update(c, id, r -> {
            Store.put(r, "draft", null);
            Store.put(r, "done", "");
            Store.put(r, "triage", null);
        });
        List<String> ids = new ArrayList<>();
        ids.add(id);
        pushQueue(c, ids);
        AutopilotService.poke(c);
        return row;
    }

    // ---------------------------------------------------------------- types

    static final class Ctx {
        /** The card of the sender, or null. */
        JSONObject card;
        boolean known;
        /** The phone's saved name for the sender, or null. */
        String phoneName;
    }
}
