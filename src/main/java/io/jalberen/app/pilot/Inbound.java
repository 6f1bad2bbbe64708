package io.jalberen.app.pilot;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns what a connector hands over into inbox items.
 *
 * {@code deliver} is for messages just found: it stores them and queues the
 * ones the pilot wants to answer.  {@code seen} only stores them.
 */
public final class Inbound {

    private Inbound() {}

    /** A message just found by a connector: store it and queue it for the pilot if wanted. */
    public static void deliver(Context ctx, Msg msg) {
        take(ctx, Collections.singletonList(msg), true);
    }

    /** A message to store without queueing anything. */
    public static void seen(Context ctx, Msg msg) {
        take(ctx, Collections.singletonList(msg), false);
    }

    /**
     * Stores the given messages per account, skipping ones already stored, and
     * returns how many were new.  When {@code asking} is set, the account state
     * is updated and new incoming messages the pilot wants are queued.
     */
    static int take(Context ctx, List<Msg> items, boolean asking) {
        if (items == null || items.isEmpty()) return 0;
        ctx = ctx.getApplicationContext();

        List<JSONObject> people = Server.people(ctx);
        Map<String, Account> accounts = new HashMap<>();
        Map<String, List<JSONObject>> byAccount = new LinkedHashMap<>();
        for (Msg m : items) {
            if (m == null || m.account == null) continue;
            // Null lookups are cached too, so an unknown account is looked up once per batch and
            // all its messages are skipped.
            Account a = accounts.containsKey(m.account)
                    ? accounts.get(m.account)
                    : Accounts.get(ctx, m.account);
            accounts.put(m.account, a);
            if (a == null) continue;
            List<JSONObject> got = byAccount.get(a.id);
            if (got == null) { got = new ArrayList<>(); byAccount.put(a.id, got); }
            // Passing asking as arrived means only delivered messages from others start unread.
            // Seen and own messages are stored as read.
            got.add(itemOf(ctx, a, m, people, asking));
        }

        List<JSONObject> incoming = new ArrayList<>();
        List<JSONObject> echoed = new ArrayList<>();
        int total = 0;
        for (Map.Entry<String, List<JSONObject>> e : byAccount.entrySet()) {
            List<JSONObject> fresh = new ArrayList<>();
            // Checking for stored copies and saving happen under one lock, so two batches holding
            // it cannot both store the same id.
            synchronized (Store.LOCK) {
                Set<String> taken = new HashSet<>();
                for (JSONObject it : e.getValue()) {
                    String id = it.optString("id");
                    if (!taken.add(id)) continue; // same message twice in one batch
                    if (Inbox.load(ctx, id) != null) continue;
                    // A message of yours may be the echo of a pilot reply already
                    // stored; drop that stored copy so it is not shown twice.
                    if (it.optBoolean("mine")) dropOwnCopy(ctx, it);
                    fresh.add(it);
                }
                Inbox.saveItems(ctx, e.getKey(), fresh);
                // Pruning runs at most once per account for as long as this class stays loaded.
                // PRUNED is only touched while Store.LOCK is held.
                if (PRUNED.add(e.getKey())) Inbox.prune(ctx, e.getKey(), 60, 1500);
            }
            for (JSONObject it : fresh) {
                if (it.optBoolean("mine")) echoed.add(it); else incoming.add(it);
            }
            total += fresh.size();

            // Only delivered messages update the account's last-checked state.
            Account a = accounts.get(e.getKey());
            // This runs on every delivery, even when nothing new was stored.
            if (asking && a != null) {
                Accounts.setState(ctx, a.id, Store.now(), a.error,
                        Inbox.unread(ctx, a.id));
            }
            if (!fresh.isEmpty()) {
                Events.emit("inbox", Store.o("account", e.getKey(), "added", fresh.size()));
            }
        }

        // You answered a waiting thread yourself: clear its cards and note the
        // manual reply.
        for (JSONObject mine : echoed) {
            String thread = mine.optString("thread");
            // Pilot replies are never treated as a manual answer. When Pilot.pilots is true for
            // this thread and text, its cards stay.
            if (mine.optBoolean("pilot")) continue;
            String body = mine.optString("text");
            if (Pilot.pilots(ctx, thread, body)) continue;
            List<JSONObject> had = Inbox.settle(ctx, thread, mine.optLong("at"), null);
            if (!had.isEmpty()) {
                Pilot.noteManual(ctx, thread);
                Store.log("you answered in a waiting thread, its cards cleared");
            }
        }

        if (asking && !incoming.isEmpty()) {
            // Queue the new incoming messages the pilot settings want answered.
            JSONObject settings = Pilot.settings(ctx);
            List<String> asked = new ArrayList<>();
            // Only new incoming messages are offered to the pilot, never your own.
            for (JSONObject it : incoming) if (Pilot.wants(settings, it)) asked.add(it.optString("id"));
            if (!asked.isEmpty()) {
                Pilot.pushQueue(ctx, asked);
                AutopilotService.ensure(ctx);
                AutopilotService.poke(ctx);
            }
        }
        return total;
    }

    private static final Set<String> PRUNED = new HashSet<>();

    private static final Pattern NAMED = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$");

    // ---- the one shape ----

    /** Build the stored shape from the message a connector found. */
    static JSONObject itemOf(Context ctx, Account a, Msg m, List<JSONObject> people, boolean arrived) {
        boolean mail = Inbox.isMail(a.kind);
        String text = m.text == null ? "" : m.text;
        String fromN = m.fromName == null ? "" : m.fromName.trim();
        String fromA = m.fromAddr == null ? "" : m.fromAddr.trim();
        // The thread falls back to the sender address, then the sender name. It is empty if all
        // three are empty.
        String th = (m.thread == null || m.thread.isEmpty()) ? (fromA.isEmpty() ? fromN : fromA) : m.thread;
        // Connector times are milliseconds and are stored as seconds, so 1700000000123 becomes
        // 1700000000. Zero or negative means the current time.
        long at = m.at > 0 ? m.at / 1000 : Store.now();
        // With no connector id, the id is built from thread, time in seconds and a text hash. A
        // redelivery of the same message then gets the same id and is skipped as already stored.
        String mid = (m.id == null || m.id.isEmpty()) ? (th + "|" + at + "|" + Store.hex16(Store.fnv(text))) : m.id;
        String subject = m.subject == null ? "" : m.subject;
        if (subject.isEmpty() && !mail) subject = chatTitle(ctx, a, m, th, fromN);

        // Address forms: "Name <addr>" -> {name, address}; a bare address -> name "".
        JSONArray to = new JSONArray();
        if (m.to != null) for (String t : m.to) {
            Matcher mt = NAMED.matcher(t == null ? "" : t);
            // Strings that do not match are kept as a bare address, lowercased only for mail. Null
            // or blank entries are dropped.
            if (mt.matches()) to.put(Store.o("name", mt.group(1).trim(),
                    "address", mt.group(2).trim().toLowerCase(Locale.ROOT)));
            else if (t != null && !t.trim().isEmpty())
                to.put(Store.o("name", "", "address", mail ? t.trim().toLowerCase(Locale.ROOT) : t.trim()));
        }

        JSONObject msg = msgJson(m);
        // The raw copy keeps the connector's fields, but its id is set to the one actually used.
        Store.put(msg, "id", mid);

        // The item id comes from the account and the message id, so the same message id under two
        // accounts stays distinct.
        JSONObject it = Store.o(
                "id", Inbox.itemId(a.id, mid),
                "account", a.id,
                "kind", a.kind,
                "folder", "",
                "uid", 0,
                "uidvalidity", 0,
                "message_id", mid,
                "in_reply_to", "",
                "references", new JSONArray(),
                "thread", a.id + "/" + th,
                "from", Store.o("name", fromN, "address", mail ? fromA.toLowerCase(Locale.ROOT) : fromA),
                "to", to,
                "cc", new JSONArray(),
                "subject", subject,
                "at", at,
                "text", text,
                "attachments", new JSONArray(),
                "read", m.mine || !arrived,
                "mine", m.mine,
                "person", "",
                "spaces", new JSONArray(),
                "triage", null,
                "done", "",
                "draft", null,
                "bulk", bulk(m.headers),
                "app", m.app != null ? m.app : "",
                "group", m.group,
                "msg", msg);
        // Set last because personFor reads from, kind and mine off the finished item.
        Store.put(it, "person", personFor(it, people));
        return it;
    }

    /**
     * What a chat thread is called, if it has no subject of its own.
     *
     * A 1:1 SMS thread gets the saved contact's name where there is one; a 1:1
     * thread from someone else gets the sender's name; otherwise the thread id.
     */
    private static String chatTitle(Context ctx, Account a, Msg m, String th, String fromN) {
        if (!m.group) {
            if (a.kind.equals("sms")) {
                String who = null;
                // Any lookup failure leaves the number as the title.
                try { who = Contacts.name(ctx, th); } catch (Exception e) { /* the number itself */ }
                if (who != null && !who.trim().isEmpty()) return who.trim();
            }
            if (!m.mine && !fromN.isEmpty()) return fromN;
        }
        return th;
    }

    /** Whether the headers mark the message as bulk, list or automatic mail. */
    private static boolean bulk(Map<String, String> headers) {
        if (headers == null) return false;
        Map<String, String> h = new HashMap<>();
        for (Map.Entry<String, String> e : headers.entrySet())
            if (e.getKey() != null)
                h.put(e.getKey().toLowerCase(Locale.ROOT),
                        e.getValue() == null ? "" : e.getValue().trim().toLowerCase(Locale.ROOT));
        // Header names are compared ignoring case. Bulk means a non-empty List-Unsubscribe, a
        // Precedence containing bulk, list or junk, or any Auto-Submitted value other than no.
        String precedence = h.getOrDefault("precedence", "");
        String auto = h.getOrDefault("auto-submitted", "");
        return !h.getOrDefault("list-unsubscribe", "").isEmpty()
                || precedence.contains("bulk") || precedence.contains("list") || precedence.contains("junk")
                || (!auto.isEmpty() && !auto.equals("no"));
    }

    /**
     * Removes a stored pilot reply in the same thread that has the same words as
     * this message of yours and was sent within 900 seconds of it.
     */
    private static void dropOwnCopy(Context ctx, JSONObject mine) {
        String thread = mine.optString("thread");
        String got = Store.squash(Brain.ownWords(mine.optString("text")));
        for (JSONObject old : Inbox.index(ctx, mine.optString("account"))) {
            if (!old.optBoolean("mine") || !old.optString("thread").equals(thread)) continue;
            // Times are in seconds, so 900 is fifteen minutes.
            if (Math.abs(old.optLong("at") - mine.optLong("at")) > 900) continue; // too far apart to be the same reply
            JSONObject was = Inbox.load(ctx, old.optString("id"));
            if (was == null || !was.optBoolean("pilot")) continue;
            if (!Store.squash(Brain.ownWords(was.optString("text"))).equals(got)) continue;
            Inbox.remove(ctx, old.optString("id"));
        }
    }

    /** Put a sent pilot reply into the inbox as a message of yours and return its id. */
    static String storeSent(Context ctx, JSONObject reader, String body) {
        Account a = Accounts.get(ctx, reader.optString("account"));
        if (a == null) return "";
        Msg m = msgOf(reader);
        // nanoTime makes two identical replies in one thread get distinct ids.
        m.id = "pilot-" + Store.hex16(Store.fnv(reader.optString("thread") + "\n" + System.nanoTime() + "\n" + body));
        m.fromName = Pilot.user(ctx);
        m.fromAddr = "";
        m.text = body.trim();
        m.at = System.currentTimeMillis();
        m.mine = true;
        // The copy is no message on the server, so it keeps no locator of the one it answers.
        for (String k : new String[]{MailSource.UID, MailSource.FOLDER, MailSource.GRAPH_ID}) m.headers.remove(k);
        JSONObject it = itemOf(ctx, a, m, Server.people(ctx), false);
        // itemOf prefixed the thread with the account id, but the reader's thread already carries
        // it, so it is put back as given.
        Store.put(it, "thread", reader.optString("thread"));
        Store.put(it, "subject", Inbox.isMail(a.kind)
                ? Pilot.replySubject(reader.optString("subject")) : reader.optString("subject"));
        Store.put(it, "to", new JSONArray().put(Store.obj(reader, "from")));
        Store.put(it, "pilot", true);
        Inbox.saveItems(ctx, a.id, Collections.singletonList(it));
        Events.emit("inbox", Store.o("account", a.id, "added", 1));
        return m.id;
    }

    /** The raw message, kept as the connector found it. */
    static JSONObject msgJson(Msg m) {
        JSONObject hdr = new JSONObject();
        if (m.headers != null)
            for (Map.Entry<String, String> e : m.headers.entrySet()) Store.put(hdr, e.getKey(), e.getValue());
        return Store.o(
                "account", m.account, "id", m.id, "thread", m.thread,
                "fromName", m.fromName, "fromAddr", m.fromAddr,
                "to", new JSONArray(m.to == null ? new ArrayList<String>() : m.to),
                "subject", m.subject, "text", m.text, "at", m.at,
                "mine", m.mine, "group", m.group, "app", m.app, "headers", hdr);
    }

    /** The Msg back out of a stored item, or out of the raw message inside it. */
    static Msg msgOf(JSONObject it) {
        JSONObject raw = it.optJSONObject("msg");
        Msg m = new Msg();
        if (raw == null) {
            JSONObject from = Store.obj(it, "from");
            m.account = it.optString("account");
            m.id = it.optString("message_id");
            m.thread = it.optString("thread");
            m.fromName = from.optString("name");
            m.fromAddr = from.optString("address");
            m.subject = it.optString("subject");
            m.text = it.optString("text");
            // Stored times are seconds and Msg times milliseconds. Fields with no stored form keep
            // their defaults.
            m.at = it.optLong("at") * 1000;
            m.mine = it.optBoolean("mine");
            return m;
        }
        m.account = Store.str(raw, "account");
        m.id = Store.str(raw, "id");
        m.thread = Store.str(raw, "thread");
        m.fromName = Store.str(raw, "fromName");
        m.fromAddr = Store.str(raw, "fromAddr");
        m.to = Store.strings(Store.arr(raw, "to"));
        m.subject = Store.str(raw, "subject");
        m.text = Store.str(raw, "text");
        m.at = raw.optLong("at");
        m.mine = raw.optBoolean("mine");
        m.group = raw.optBoolean("group");
        m.app = Store.str(raw, "app");
        JSONObject hdr = Store.obj(raw, "headers");
        for (Iterator<String> keys = hdr.keys(); keys.hasNext();) {
            String k = keys.next();
            m.headers.put(k, Store.str(hdr, k));
        }
        return m;
    }

    /** A single message line with the given subject. */
    static JSONObject lineOf(Msg m, String subject) {
        return Store.o(
                "id", "",
                "message_id", m.id,
                "mine", m.mine,
                "from", Store.o("name", m.fromName == null ? "" : m.fromName,
                        "address", m.fromAddr == null ? "" : m.fromAddr),
                "text", m.text == null ? "" : m.text,
                "at", m.at / 1000,
                "subject", subject);
    }

    // ---- matching ----

    static String phone(String v) {
        // Digits only. A leading 00 is dropped, so "+1 (555) 010-9999" and "001 555 010 9999" both
        // give "+15550109999". A single leading 0 stays, and fewer than five digits gives "".
        String p = v.replaceAll("[^0-9]", "");
        if (p.startsWith("00")) p = p.substring(2);
        if (p.length() < 5) return "";
        return "+" + p;
    }

    // Match the sender to a person by e-mail address, then (for non-mail
    // messages from others) by phone number, then by name.
    static String personFor(JSONObject it, List<JSONObject> people) {
        JSONObject from = Store.obj(it, "from");
        String addr = from.optString("address");
        // E-mail matching applies to every kind and to your own messages too. The first person in
        // list order wins.
        if (!addr.isEmpty()) for (JSONObject p : people)
            for (String na : Store.strings(Store.arr(p, "emails")))
                if (na.equalsIgnoreCase(addr)) return p.optString("id");

        // Numbers and names are only matched for messages that are not your own.
        if (!Inbox.isMail(it.optString("kind")) && !it.optBoolean("mine")) {
            String num = null;
            if (addr.endsWith("@c.us")) num = addr.substring(0, addr.length() - 5);
            else if (addr.startsWith("+") || addr.matches("[0-9]*")) num = addr;
            if (num != null) {
                String n = phone(num);
                if (!n.isEmpty()) for (JSONObject p : people)
                    for (String ph : Store.strings(Store.arr(p, "phones")))
                        if (phone(ph).equals(n)) return p.optString("id");
            }

            String who = from.optString("name").trim();
            if (who.isEmpty()) return "";
            // Names match ignoring case and surrounding spaces, so same-named people resolve to
            // the first one listed.
            for (JSONObject p : people)
                if (p.optString("name").trim().equalsIgnoreCase(who)) return p.optString("id");
        }
        return "";
    }
}
