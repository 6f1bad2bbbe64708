package io.jalberen.app.pilot;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat apps read through their notifications. Each conversation is written down in a file of its
 * own, and replies go back through the notification's reply action.
 */
public final class ChatSource implements Source {

    /** The switch and the account prefix the dispatcher routes on. */
    static final String SWITCH = "chat";
    static final String PREFIX = SWITCH + ":";

    /** How many lines a kept thread holds before the oldest is dropped. */
    private static final int KEEP = 100;

    private static final String TAG = "Jalberen";
    private static final String REMOVED = "chat_removed";
    private static final String SINCE = "chat_since";

    /** The one live reply handle per conversation. */
    private static final Map<String, Reply> REPLIES = new ConcurrentHashMap<>();

    /** Package to label, for as long as the process lives. */
    private static final Map<String, String> LABELS = new ConcurrentHashMap<>();

    /** Guards every read and write of files/chat-threads, round trips included. */
    private static final Object FILES = new Object();

    /** A reply handle, taken at post time so it can be fired later. */
    private static final class Reply {
        final String key;
        final PendingIntent intent;
        final RemoteInput[] inputs;

        Reply(String key, Notification.Action action) {
            this.key = key;
            this.intent = action.actionIntent;
            this.inputs = action.getRemoteInputs();
        }
    }

    @Override
    public List<Msg> poll(Context ctx, Account account) {
        // Lines arrive through posted(), not by polling.
        return new ArrayList<>();
    }

    @Override
    public List<Msg> thread(Context ctx, Account account, Msg anchor, int limit) {
        String pkg = pkg(anchor, account);
        String app = label(ctx, pkg);
        List<Msg> out = new ArrayList<>();
        synchronized (FILES) {
            List<JSONObject> all = load(ctx, pkg, anchor.thread);
            for (int i = Math.max(0, all.size() - limit); i < all.size(); i++) {
                out.add(msg(pkg, app, anchor.thread, all.get(i)));
            }
        }
        return out;
    }

    @Override
    public void reply(Context ctx, Account account, Msg target, String text) throws Exception {
        String pkg = pkg(target, account);
        String app = label(ctx, pkg);
        String key = key(pkg, target.thread);

        String notArmed = app + "'s notification for this chat is gone. Open " + app + " to answer.";
        if (text == null || text.trim().isEmpty()) throw new Exception("The reply is empty.");

        Reply reply = REPLIES.get(key);
        if (reply == null || !ChatListener.showing(reply.key)) {
            // The notification is gone, so nothing here can deliver the reply.
            REPLIES.remove(key);
            throw new Exception(notArmed);
        }

        Intent intent = new Intent();
        Bundle results = new Bundle();
        for (RemoteInput input : reply.inputs) {
            // Only free-form fields take the reply text.
            if (input.getAllowFreeFormInput()) results.putCharSequence(input.getResultKey(), text);
        }
        RemoteInput.addResultsToIntent(reply.inputs, intent, results);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            RemoteInput.setResultsSource(intent, RemoteInput.SOURCE_FREE_FORM_INPUT);
        }
        try {
            reply.intent.send(ctx, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            REPLIES.remove(key);
            throw new Exception(notArmed);
        }

        // The sent line joins the kept thread, so its echo in a later post is recognized.
        long now = System.currentTimeMillis();
        synchronized (FILES) {
            List<JSONObject> all = load(ctx, pkg, target.thread);
            all.add(entry("sent:" + now, "", "", text.trim(), now, true, target.group));
            save(ctx, pkg, target.thread, all);
        }
    }

    @Override
    public void draft(Context ctx, Account account, Msg target, String text) {
        // A chat notification has no draft box to put words in.
        throw new UnsupportedOperationException("Chat apps have no drafts.");
    }

    @Override
    public Object command(Context ctx, String cmd, JSONObject p) throws Exception {
        if (p == null) p = new JSONObject();
        String id = p.optString("id");
        switch (String.valueOf(cmd)) {
            case "add_phone_account":
                if (!SWITCH.equals(p.optString("kind"))) return NOT_MINE;
                return turnOn(ctx, p.optString("app"));
            case "open_chat_window":
                if (id.equals(SWITCH)) { openAccessPage(ctx); return JSONObject.NULL; }
                if (!id.startsWith(PREFIX)) return NOT_MINE;
                openApp(ctx, id.substring(PREFIX.length()));
                return JSONObject.NULL;
            case "forget_account":
                if (id.equals(SWITCH)) { turnOff(ctx); return JSONObject.NULL; }
                if (!id.startsWith(PREFIX)) return NOT_MINE;
                forgetApp(ctx, id.substring(PREFIX.length()));
                return JSONObject.NULL;
        }
        return NOT_MINE;
    }

    private static JSONObject turnOn(Context ctx, String app) throws Exception {
        if (!Phone.notificationAccess(ctx)) {
            throw new Exception("Give Jalberen notification access first.");
        }
        // Lines older than this watermark are only marked seen, never delivered.
        long now = System.currentTimeMillis();

        // Turning an app back on takes it off the removed list again.
        if (!app.isEmpty()) {
            Set<String> removed = removed(ctx);
            if (removed.remove(app)) {
                // A watermark of its own keeps the app's earlier history from going out as new.
                Phone.prefs(ctx).edit().putStringSet(REMOVED, removed).putLong(SINCE + ":" + app, now).apply();
            }
        }

        Account account = Accounts.get(ctx, SWITCH);
        if (account == null) {
            Phone.prefs(ctx).edit().putLong(SINCE, now).apply();
            account = Phone.add(ctx, SWITCH, SWITCH, "Chat apps");
            Phone.fresh(ctx, account);
        }
        ChatListener.rescan(ctx);
        return Phone.json(account);
    }

    private static void turnOff(Context ctx) {
        Phone.prefs(ctx).edit().remove(SINCE).apply();
        REPLIES.clear();
        synchronized (FILES) {
            File[] files = dir(ctx).listFiles();
            if (files != null) for (File f : files) f.delete();
        }
    }

    /** Let one app go: no more lines from it, its stored threads and its reply handles. */
    private static void forgetApp(Context ctx, String pkg) {
        Set<String> removed = removed(ctx);
        removed.add(pkg);
        Phone.prefs(ctx).edit().putStringSet(REMOVED, removed).remove(SINCE + ":" + pkg).apply();
        REPLIES.keySet().removeIf(k -> k.startsWith(pkg + "\n"));
        synchronized (FILES) {
            File[] files = dir(ctx).listFiles();
            if (files != null) for (File f : files) {
                if (f.getName().startsWith(pkg + "@")) f.delete();
            }
        }
    }

    private static Set<String> removed(Context ctx) {
        return new HashSet<>(Phone.prefs(ctx).getStringSet(REMOVED, new HashSet<>()));
    }

    private static void openApp(Context ctx, String pkg) throws Exception {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) throw new Exception(label(ctx, pkg) + " isn't on this phone anymore.");
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(launch);
    }

    private static void openAccessPage(Context ctx) throws Exception {
        Intent generic = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        Intent detail = generic;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            detail = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                    .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                            new ComponentName(ctx, ChatListener.class).flattenToString());
        }
        try {
            ctx.startActivity(detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                ctx.startActivity(generic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                throw new Exception("This phone has no page for that.");
            }
        }
    }

    // --- The notification listener's ear --------------------------------------------------

    static void posted(Context ctx, StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        Notification n = sbn.getNotification();
        if (pkg == null || n == null || pkg.equals(ctx.getPackageName())) return;
        if (sbn.isOngoing() || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;

        Chat chat = read(n);
        if (chat == null) return;

        // Chat has to be on, and this app not turned off on its own.
        if (Accounts.get(ctx, SWITCH) == null) return;
        if (removed(ctx).contains(pkg)) return;

        // An app whose chats are already read through an account of its own kind is left to it.
        if (inTab(ctx, pkg)) return;

        String app = label(ctx, pkg);
        keepReply(key(pkg, chat.title), sbn);

        // An app seen for the first time gets an account of its own.
        if (Accounts.get(ctx, PREFIX + pkg) == null) {
            Account entry = Phone.add(ctx, PREFIX + pkg, SWITCH, app);
            Phone.fresh(ctx, entry);
            try {
                Events.emit("account", new JSONObject().put("id", entry.id).put("state", Phone.state(entry)));
            } catch (JSONException ignored) {}
        }

        // Each post carries the app's whole transcript, so lines already kept are told apart by id.
        List<Line> spoken = new ArrayList<>();
        synchronized (FILES) {
            List<JSONObject> all = load(ctx, pkg, chat.title);
            Set<String> held = new HashSet<>();
            long seen = 0;
            for (JSONObject e : all) {
                held.add(e.optString("id"));
                // Our own sent lines don't move the mark of what was already heard.
                if (!e.optString("id").startsWith("sent:")) seen = Math.max(seen, e.optLong("at"));
            }
            boolean changed = false;
            for (Line line : chat.lines) {
                line.id = id(pkg, chat.title, line);
                if (held.contains(line.id)) continue;
                if (line.at < seen) continue;  // older than what was already kept
                if (line.mine && echo(all, line)) { changed = true; continue; }
                all.add(entry(line.id, line.from, line.addr, line.text, line.at, line.mine, chat.group));
                held.add(line.id);
                spoken.add(line);
            }
            // An echo rewrites a sent line's id and time, so that has to be saved too.
            if (changed || !spoken.isEmpty()) save(ctx, pkg, chat.title, all);
        }

        // Lines from before chat, or this app, was turned on are only marked seen.
        SharedPreferences prefs = Phone.prefs(ctx);
        long since = Math.max(prefs.getLong(SINCE, 0), prefs.getLong(SINCE + ":" + pkg, 0));
        boolean atTable = pkg.equals(Telephony.Sms.getDefaultSmsPackage(ctx)) && Accounts.get(ctx, "sms") != null;

        for (Line line : spoken) {
            // Lines of the default SMS app that are in the SMS store are left to the SMS account.
            boolean live = !line.mine && !line.old && line.at >= since;
            if (atTable && isText(ctx, line, live)) continue;
            Msg msg = msg(pkg, app, chat.title, entry(line.id, line.from, line.addr, line.text, line.at, line.mine, chat.group));
            if (live) Inbound.deliver(ctx, msg);
            else Inbound.seen(ctx, msg);
        }
    }

    /** Whether an account of the app's own kind already reads its chats. */
    private static boolean inTab(Context ctx, String pkg) {
        String kind;
        switch (pkg) {
            case "com.whatsapp":
            case "com.whatsapp.w4b": kind = "whatsapp"; break;
            case "com.Slack":        kind = "slackweb"; break;
            case "com.microsoft.teams": kind = "teamsweb"; break;
            default: return false;
        }
        for (Account a : Accounts.all(ctx)) if (kind.equals(a.kind)) return true;
        return false;
    }

    static void gone(StatusBarNotification sbn) {
        String key = sbn.getKey();
        REPLIES.values().removeIf(r -> r.key.equals(key));
    }

    /**
     * Whether the line is a text already in the SMS store. A live line may not be stored yet, so
     * it gets a second look after two seconds.
     */
    private static boolean isText(Context ctx, Line line, boolean live) {
        if (SmsSource.inStore(ctx, line.text, line.at)) return true;
        if (!live) return false;

        try { Thread.sleep(2000); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return SmsSource.inStore(ctx, line.text, line.at);
    }

    /**
     * Whether a line of our own is the echo of a reply sent from here: same words within ten
     * minutes. The sent entry then takes the line's id and time.
     */
    private static boolean echo(List<JSONObject> all, Line line) {
        for (JSONObject e : all) {
            if (!e.optString("id").startsWith("sent:")) continue;
            if (!e.optString("text").equals(line.text)) continue;
            if (Math.abs(e.optLong("at") - line.at) > 10 * 60_000L) continue;
            try { e.put("id", line.id).put("at", line.at); } catch (JSONException ignored) {}
            return true;
        }
        return false;
    }

    // --- Reading a notification ------------------------------------------------------------

    private static Chat read(Notification n) {
        Bundle e = n.extras;
        if (e == null) return null;

        Chat chat = new Chat();
        CharSequence title = e.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        String t = str(title);

        Parcelable[] raw = e.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (raw != null && raw.length > 0) {
            Parcelable who = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? e.getParcelable(Notification.EXTRA_MESSAGING_PERSON)
                    : null;
            String self = str(e.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME));
            // Without a self display name, the messaging user's name stands in.
            if (self.isEmpty() && who != null) self = Api28.name(who);
            lines(chat, e.getParcelableArray(Notification.EXTRA_HISTORIC_MESSAGES), true, who, self);
            lines(chat, raw, false, who, self);
        } else if (Notification.CATEGORY_MESSAGE.equals(n.category)) {
            Line line = new Line();
            line.from = str(e.getCharSequence(Notification.EXTRA_TITLE));
            CharSequence big = e.getCharSequence(Notification.EXTRA_BIG_TEXT);
            line.text = str(big != null ? big : e.getCharSequence(Notification.EXTRA_TEXT));
            line.at = n.when;
            if (!line.from.isEmpty() && !line.text.isEmpty()) chat.lines.add(line);
        }
        if (chat.lines.isEmpty()) return null;

        // The app's own group flag wins; without it, a titled conversation counts as a group.
        if (e.containsKey(Notification.EXTRA_IS_GROUP_CONVERSATION)) {
            chat.group = e.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION);
        } else {
            chat.group = !t.isEmpty();
        }

        // Without a title, the thread is named by the first sender who isn't us.
        chat.title = t;
        for (Line line : chat.lines) {
            if (chat.title.isEmpty() && !line.mine) chat.title = line.from;
        }
        if (chat.title.isEmpty()) chat.title = str(e.getCharSequence(Notification.EXTRA_TITLE));
        return chat.title.isEmpty() ? null : chat;
    }

    private static void lines(Chat chat, Parcelable[] raw, boolean old, Object who, String self) {
        if (raw == null) return;
        for (Parcelable p : raw) {
            if (!(p instanceof Bundle)) continue;
            Bundle b = (Bundle) p;
            Line line = new Line();
            line.text = str(b.getCharSequence("text"));
            if (line.text.isEmpty()) continue;
            line.at = b.getLong("time");
            line.from = str(b.getCharSequence("sender"));
            line.old = old;
            Parcelable person = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? b.getParcelable("sender_person") : null;
            if (person != null) {
                String name = Api28.name(person);
                if (!name.isEmpty()) line.from = name;
                line.addr = Api28.address(person);
                line.mine = Api28.same(person, who) || (who == null && !self.isEmpty() && line.from.equals(self));
            } else {
                // A line without a sender, or sent under our own name, is ours.
                line.mine = line.from.isEmpty() || line.from.equals(self);
            }
            // A line of our own carries no author.
            if (line.mine) {
                line.from = "";
                line.addr = "";
            }
            chat.lines.add(line);
        }
    }

    /**
     * Keeps the conversation's reply handle. A post without one drops the held handle only when
     * that handle came from this same notification.
     */
    private static void keepReply(String key, StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        Notification.Action action = pick(n.actions);
        if (action == null) action = pick(new Notification.WearableExtender(n).getActions().toArray(new Notification.Action[0]));
        if (action != null) {
            REPLIES.put(key, new Reply(sbn.getKey(), action));
            return;
        }
        REPLIES.computeIfPresent(key, (k, r) -> r.key.equals(sbn.getKey()) ? null : r);
    }

    private static Notification.Action pick(Notification.Action[] actions) {
        if (actions == null) return null;
        Notification.Action any = null;
        for (Notification.Action a : actions) {
            if (a == null || a.actionIntent == null || a.getRemoteInputs() == null) continue;
            boolean free = false;
            for (RemoteInput in : a.getRemoteInputs()) free |= in.getAllowFreeFormInput();
            if (!free) continue;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && a.getSemanticAction() == Notification.Action.SEMANTIC_ACTION_REPLY) return a;
            if (any == null) any = a;
        }
        return any;
    }

    // --- Kept threads ------------------------------------------------------------------------

    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "chat-threads");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    private static File file(Context ctx, String pkg, String thread) {
        return new File(dir(ctx), pkg + "@" + sha1(thread).substring(0, 16) + ".json");
    }

    private static List<JSONObject> load(Context ctx, String pkg, String thread) {
        List<JSONObject> out = new ArrayList<>();
        File f = file(ctx, pkg, thread);
        if (!f.exists()) return out;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int r; (r = in.read(b)) > 0; ) buf.write(b, 0, r);
            JSONArray all = new JSONArray(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "a kept chat could not be read", e);
        }
        return out;
    }

    private static void save(Context ctx, String pkg, String thread, List<JSONObject> all) {
        all.sort(Comparator.comparingLong(o -> o.optLong("at")));
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, all.size() - KEEP); i < all.size(); i++) out.put(all.get(i));
        File f = file(ctx, pkg, thread);
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "a chat could not be kept", e);
            return;
        }
        if (!tmp.renameTo(f)) tmp.delete();
    }

    private static JSONObject entry(String id, String from, String addr, String text, long at, boolean mine, boolean group) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id).put("from", from).put("addr", addr).put("text", text)
                    .put("at", at).put("mine", mine).put("group", group);
        } catch (JSONException ignore) {}
        return o;
    }

    private static Msg msg(String pkg, String app, String thread, JSONObject e) {
        Msg m = new Msg();
        m.account = PREFIX + pkg;
        m.id = e.optString("id");
        m.thread = thread;
        m.fromName = e.optString("from");
        m.fromAddr = e.optString("addr");
        m.text = e.optString("text");
        m.at = e.optLong("at");
        m.mine = e.optBoolean("mine");
        m.group = e.optBoolean("group");
        m.app = app;
        return m;
    }

    // --- Identity and shared plumbing ---------------------------------------------------------

    /** A stable id from the app, thread, sender, time and text of a line. */
    private static String id(String pkg, String thread, Line l) {
        return sha1(pkg + "\u0000" + thread + "\u0000" + (l.mine ? "" : l.from) + "\u0000"
                + l.at + "\u0000" + l.text).substring(0, 24);
    }

    private static String key(String pkg, String thread) { return pkg + "\n" + thread; }

    private static String pkg(Msg m, Account a) {
        String account = !m.account.isEmpty() ? m.account : (a != null ? a.id : "");
        return account.startsWith(PREFIX) ? account.substring(PREFIX.length()) : account;
    }

    /** The app's own label, cached per package. */
    static String label(Context ctx, String pkg) {
        String cached = LABELS.get(pkg);
        if (cached != null) return cached;

        String label = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            label = str(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (PackageManager.NameNotFoundException ignored) {}
        if (label.isEmpty()) {
            // Fall back to the account's name, then to the last segment of the package id.
            Account a = Accounts.get(ctx, PREFIX + pkg);
            label = a != null && !a.name.isEmpty() ? a.name : pkg.substring(pkg.lastIndexOf('.') + 1);
        }
        LABELS.put(pkg, label);
        return label;
    }

    private static String sha1(String v) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(v.getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte b : d) s.append("0123456789abcdef".charAt((b >> 4) & 0xF)).append("0123456789abcdef".charAt(b & 0xF));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.format("%040x", v.hashCode() & 0xffffffffL);
        }
    }

    private static String str(CharSequence cs) { return cs == null ? "" : cs.toString().trim(); }

    /** Person access, kept apart from the rest of the class. */
    private static final class Api28 {
        static String name(Object p) { return p instanceof Person ? str(((Person) p).getName()) : ""; }
        /** The number of a tel: URI or the address of a mailto: URI; otherwise no address. */
        static String address(Object p) {
            String uri = p instanceof Person ? str(((Person) p).getUri()) : "";
            if (uri.startsWith("tel:")) return Uri.decode(uri.substring(4));
            if (uri.startsWith("mailto:")) return Uri.decode(uri.substring(7));
            return "";
        }
        static boolean same(Object a, Object b) {
            if (!(a instanceof Person) || !(b instanceof Person)) return false;
            Person x = (Person) a, y = (Person) b;
            if (x.getKey() != null && y.getKey() != null) return x.getKey().equals(y.getKey());
            String nx = str(x.getName());
            return !nx.isEmpty() && nx.equals(str(y.getName()));
        }
    }

    private static final class Chat {
        final List<Line> lines = new ArrayList<>();
        String title = "";
        boolean group;
    }

    private static final class Line {
        String id = "", from = "", addr = "", text = "";
        long at;
        boolean mine, old;
    }
}
