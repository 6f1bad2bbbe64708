package io.jalberen.app.pilot;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local message store: one file of items per account, "inbox-<key>.json", holding the
 * items Inbound builds. Every read-change-write holds Store.LOCK.
 */
final class Inbox {
    private Inbox() {}

    private static final String PREFIX = "inbox-";

    // ---------------------------------------------------------------- names

    /** Whether a kind is mail: everything Sources.of hands to MailSource. */
    static boolean isMail(String kind) {
        Account a = new Account();
        a.kind = kind == null ? "" : kind;
        return Sources.of(a) instanceof MailSource;
    }

    /** The account id escaped to letters, digits, '-', '_' and %xx, so it holds no '.'. */
    static String key(String account) {
        StringBuilder out = new StringBuilder();
        for (byte b : account.getBytes(StandardCharsets.UTF_8)) {
            char ch = (char) (b & 0xff);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '-' || ch == '_') out.append(ch);
            else out.append(String.format(Locale.ROOT, "%%%02x", b & 0xff));
        }
        return out.toString();
    }

    /** An item's id: the account's key, a dot, the message id. */
    static String itemId(String account, String messageId) {
        return key(account) + "." + messageId;
    }

    private static String file(String key) { return PREFIX + key + ".json"; }

    // ---------------------------------------------------------------- files

    private static List<JSONObject> items(Context ctx, String file) {
        return Store.list(Store.arr(Store.read(ctx, file), "items"));
    }

    private static void write(Context ctx, String file, List<JSONObject> items) {
        Store.write(ctx, file, Store.o("items", new JSONArray(items)));
    }

    /** The file an item id lives in, or null when the id has no key. */
    private static String fileOf(String id) {
        int dot = id == null ? -1 : id.indexOf('.');
        return dot < 0 ? null : file(id.substring(0, dot));
    }

    /** Every stored item, of all accounts. */
    private static List<JSONObject> everything(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        File[] files = ctx.getFilesDir().listFiles();
        if (files == null) return out;
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith(PREFIX) && name.endsWith(".json")) out.addAll(items(ctx, name));
        }
        return out;
    }

    // ---------------------------------------------------------------- changes

    /** Adds the items to the account's file; one with a stored id replaces it. */
    static void saveItems(Context ctx, String account, List<JSONObject> items) {
        if (items.isEmpty()) return;
        synchronized (Store.LOCK) {
            String file = file(key(account));
            Map<String, JSONObject> all = new LinkedHashMap<>();
            for (JSONObject it : items(ctx, file)) all.put(it.optString("id"), it);
            for (JSONObject it : items) all.put(it.optString("id"), it);
            write(ctx, file, new ArrayList<>(all.values()));
        }
    }

    /** The whole item, or null when it is gone. */
    static JSONObject load(Context ctx, String id) {
        String file = fileOf(id);
        if (file == null) return null;
        for (JSONObject it : items(ctx, file)) if (it.optString("id").equals(id)) return it;
        return null;
    }

    static void remove(Context ctx, String id) {
        String file = fileOf(id);
        if (file == null) return;
        synchronized (Store.LOCK) {
            List<JSONObject> all = items(ctx, file);
            if (all.removeIf(it -> it.optString("id").equals(id))) write(ctx, file, all);
        }
    }

    static void removeAccount(Context ctx, String account) {
        synchronized (Store.LOCK) {
            new File(ctx.getFilesDir(), file(key(account))).delete();
        }
    }

    /** Keeps the account's items of the last {@code days} days, at most the {@code max} newest. */
    static void prune(Context ctx, String account, int days, int max) {
        synchronized (Store.LOCK) {
            String file = file(key(account));
            List<JSONObject> all = items(ctx, file);
            long cut = Store.now() - days * 86400L;
            List<JSONObject> kept = new ArrayList<>();
            for (JSONObject it : all) if (it.optLong("at") >= cut) kept.add(it);
            if (kept.size() > max) {
                newestFirst(kept);
                kept = new ArrayList<>(kept.subList(0, max));
            }
            if (kept.size() < all.size()) write(ctx, file, kept);
        }
    }

    /** Changes one item in place; returns it changed, or null when it is gone. */
    static JSONObject update(Context ctx, String id, Consumer<JSONObject> change) {
        String file = fileOf(id);
        if (file == null) return null;
        synchronized (Store.LOCK) {
            List<JSONObject> all = items(ctx, file);
            for (JSONObject it : all) {
                if (!it.optString("id").equals(id)) continue;
                change.accept(it);
                write(ctx, file, all);
                return it;
            }
            return null;
        }
    }

    static JSONObject setRead(Context ctx, String id, boolean read) {
        return update(ctx, id, it -> Store.put(it, "read", read));
    }

    static JSONObject setTriage(Context ctx, String id, JSONObject triage) {
        return update(ctx, id, it -> Store.put(it, "triage", triage));
    }

    static JSONObject setDone(Context ctx, String id, String done) {
        return update(ctx, id, it -> Store.put(it, "done", done));
    }

    static JSONObject setDraft(Context ctx, String id, JSONObject draft) {
        return update(ctx, id, it -> Store.put(it, "draft", draft));
    }

    static JSONObject setSpaces(Context ctx, String id, JSONArray spaces) {
        return update(ctx, id, it -> Store.put(it, "spaces", spaces));
    }

    /** Whether the item waits on the user: a held draft, or a flag. */
    private static boolean waits(JSONObject it) {
        String done = it.optString("done");
        return it.optJSONObject("draft") != null || done.equals("flagged") || done.equals("drafted");
    }

    /**
     * Clears the held draft and the done mark of the thread's items that wait on the user,
     * at or before {@code at}, all but {@code exceptId}; returns the items cleared.
     */
    static List<JSONObject> settle(Context ctx, String thread, long at, String exceptId) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (Store.LOCK) {
            for (JSONObject it : thread(ctx, thread)) {
                String id = it.optString("id");
                if (id.equals(exceptId) || it.optLong("at") > at || !waits(it)) continue;
                JSONObject done = update(ctx, id, r -> {
                    Store.put(r, "draft", null);
                    Store.put(r, "done", "");
                });
                if (done != null) out.add(done);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- reads

    private static void newestFirst(List<JSONObject> list) {
        list.sort((a, b) -> Long.compare(b.optLong("at"), a.optLong("at")));
    }

    /** The light row a list shows. */
    static JSONObject row(JSONObject it) {
        JSONArray others = new JSONArray();
        for (String field : new String[]{"to", "cc"})
            for (JSONObject p : Store.list(Store.arr(it, field)))
                for (String v : new String[]{Store.str(p, "name"), Store.str(p, "address")})
                    if (!v.isEmpty()) others.put(v);
        return Store.o(
                "id", it.optString("id"),
                "account", it.optString("account"),
                "kind", it.optString("kind"),
                "thread", it.optString("thread"),
                "from", Store.obj(it, "from"),
                "subject", it.optString("subject"),
                "preview", Store.take(Store.squash(Brain.ownWords(it.optString("text"))), 200),
                "at", it.optLong("at"),
                "read", it.optBoolean("read"),
                "mine", it.optBoolean("mine"),
                "triaged", it.optJSONObject("triage") != null,
                "has_draft", it.optJSONObject("draft") != null,
                "done", Store.str(it, "done"),
                "others", others);
    }

    /** One account's rows, newest first. */
    static List<JSONObject> index(Context ctx, String account) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : items(ctx, file(key(account)))) out.add(row(it));
        newestFirst(out);
        return out;
    }

    /** The given accounts' rows, newest first. */
    static List<JSONObject> rows(Context ctx, List<String> accounts) {
        List<JSONObject> out = new ArrayList<>();
        for (String account : accounts) out.addAll(index(ctx, account));
        newestFirst(out);
        return out;
    }

    /** Every stored row, newest first. */
    static List<JSONObject> allRows(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : everything(ctx)) out.add(row(it));
        newestFirst(out);
        return out;
    }

    /** The whole items of one thread, oldest first. */
    static List<JSONObject> thread(Context ctx, String key) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : everything(ctx)) if (it.optString("thread").equals(key)) out.add(it);
        out.sort((a, b) -> Long.compare(a.optLong("at"), b.optLong("at")));
        return out;
    }

    /** How many of the others' items on the account are unread. */
    static int unread(Context ctx, String account) {
        int n = 0;
        for (JSONObject it : items(ctx, file(key(account))))
            if (!it.optBoolean("mine") && !it.optBoolean("read")) n++;
        return n;
    }

    /** The ids of today's incoming items with no triage yet, oldest first. */
    static List<String> untriagedToday(Context ctx, List<String> accounts) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis() / 1000;
        List<String> out = new ArrayList<>();
        for (JSONObject r : rows(ctx, accounts))
            if (r.optLong("at") >= start && !r.optBoolean("mine") && !r.optBoolean("triaged"))
                out.add(r.optString("id"));
        Collections.reverse(out);
        return out;
    }

    /**
     * One entry a thread, newest first: the newest row with the thread's item and unread
     * counts. A thread is listed when one of its rows holds every word.
     */
    static JSONArray conversations(Context ctx, List<String> accounts, List<String> words) {
        Map<String, JSONObject> byThread = new LinkedHashMap<>();
        Set<String> hit = new HashSet<>();
        for (JSONObject r : rows(ctx, accounts)) {
            String thread = r.optString("thread");
            JSONObject c = byThread.get(thread);
            if (c == null) {
                c = Store.put(Store.put(Store.copy(r), "count", 0), "unread", 0);
                byThread.put(thread, c);
            }
            Store.put(c, "count", c.optInt("count") + 1);
            if (!r.optBoolean("mine") && !r.optBoolean("read")) Store.put(c, "unread", c.optInt("unread") + 1);
            if (matches(r, words)) hit.add(thread);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONObject> e : byThread.entrySet())
            if (hit.contains(e.getKey())) out.put(e.getValue());
        return out;
    }

    /**
     * Whether the row's sender, subject and preview hold every word. Words hold no whitespace,
     * so a match can't straddle two fields.
     */
    static boolean matches(JSONObject row, List<String> words) {
        JSONObject from = Store.obj(row, "from");
        String hay = (from.optString("name") + " " + from.optString("address") + " "
                + row.optString("subject") + " " + row.optString("preview")).toLowerCase(Locale.ROOT);
        for (String word : words) if (!hay.contains(word)) return false;
        return true;
    }
}
