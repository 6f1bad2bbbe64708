/*
 * Connects the phone's SMS store and incoming-text broadcasts to the Source interface, so poll()
 * returns nothing and new texts arrive through received(). received() joins multipart pieces per
 * sender and passes each text to Inbound.deliver. thread() and since() read the SMS content
 * provider and map rows through row(). row() builds incoming ids with inId() just as received()
 * does, so a text seen both ways gets one id. reply() splits the text with SmsManager, and send()
 * blocks until every part reports back. number(), isNumber() and same() normalise and compare
 * addresses so one sender maps to one thread key.
 */
package io.jalberen.app.pilot;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Texts through the phone's own messages. Incoming texts are handed over by
 * the system; the thread is read from the SMS store. Replies send directly
 * over SMS.
 */
public final class SmsSource implements Source {

    /**
     * Account id and kind for texts. command() matches ids against it, and received() does nothing
     * until an account with this id exists.
     */
    static final String ID = "sms";
    static final String APP = "Messages";
    /** Texts older than this are never pushed. */
    private static final long HISTORY = 72L * 60 * 60 * 1000;

    /**
     * Column order matters: row() and the loops read by index, from 0 for _id to 5 for type.
     */
    private static final String[] COLS = {"_id", "address", "body", "date", "date_sent", "type"};
    /**
     * Row filter for thread(). It limits the type column to a fixed set of values, wider than the
     * inbox-and-sent filter in since().
     */
    private static final String IN_THREADS = "type IN (1, 2, 4, 6)";
    /**
     * Upper bound on the store rows thread() walks, counting matches and non-matches alike.
     */
    private static final int SCAN = 3000;

    @Override
    public List<Msg> poll(Context c, Account a) {
        /* Texts are not collected on a schedule here. They come the moment the
           system delivers them. */
        return new ArrayList<>();
    }

    @Override
    public List<Msg> thread(Context c, Account a, Msg m, int n) {
        List<Msg> out = new ArrayList<>();
        if (n <= 0 || !Phone.granted(c, Manifest.permission.READ_SMS)) return out;
        // The thread key is already normalised by row() or received(). Without one, fromAddr is
        // normalised so that same() can compare against it.
        String who = m.thread.isEmpty() ? number(m.fromAddr) : m.thread;
        // Query all threads, newest first, and keep the rows from this sender.
        try (Cursor cur = c.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                COLS, IN_THREADS, null, Telephony.Sms.DATE + " DESC")) {
            int seen = 0;
            String name = null;
            boolean resolved = false;
            // Stops at the first of these: n matches, SCAN rows examined, or the cursor running
            // out. Rows come newest first, so out holds the newest n matches.
            while (cur != null && seen < SCAN && out.size() < n && cur.moveToNext()) {
                String from = cur.getString(1);
                if (same(from, who)) {
                    // The contact is looked up only once, for the first matching row. Every later
                    // match is treated as the same sender and reuses that name.
                    if (!resolved) { name = Contacts.name(c, from); resolved = true; }
                    out.add(row(cur, name));
                }
                seen++;
            }
        }
        // Reversed to oldest first. For example, with n = 3 and matches dated 9, 7 and 5, the
        // result is 5, 7, 9.
        Collections.reverse(out);
        return out;
    }

    @Override
    public void reply(Context c, Account a, Msg m, String text) throws Exception {
        if (!Phone.granted(c, Manifest.permission.SEND_SMS))
            throw new Exception("Allow Jalberen to send texts first.");
        // For a message the user sent, or one with no sender address, the thread key is the
        // destination. Otherwise the reply goes to the sender.
        String to = m.mine || m.fromAddr.isEmpty() ? m.thread : m.fromAddr;
        if (!isNumber(to)) throw new Exception("This sender can't get texts back.");
        if (text == null || text.trim().isEmpty()) throw new Exception("The reply is empty.");

        // From API level S the system service is used. Older versions fall back to getDefault().
        SmsManager sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? c.getSystemService(SmsManager.class) : SmsManager.getDefault();
        if (sms == null) throw new Exception("This phone can't send texts.");
        // divideMessage splits a text longer than one SMS into parts. send() waits for one result
        // per part.
        ArrayList<String> parts = sms.divideMessage(text);

        int result = send(c, sms, to, parts);
        // Any code other than OK becomes a user-facing message through why(). This includes the
        // timeout code from send().
        if (result != Activity.RESULT_OK) throw new Exception(why(result));
    }

    @Override
    public void draft(Context c, Account a, Msg m, String text) {
        throw new UnsupportedOperationException("Texts have no drafts.");
    }

    @Override
    public Object command(Context c, String op, JSONObject p) throws Exception {
        // id is empty when p is null, so the id-based cases then return NOT_MINE.
        String id = p == null ? "" : p.optString("id");
        switch (String.valueOf(op)) {
            case "add_phone_account":
                // Only an add request whose kind equals this source's id is handled here; other
                // kinds are left to other sources.
                return p != null && ID.equals(p.optString("kind")) ? connect(c) : Source.NOT_MINE;
            case "phone_status":
                return Phone.status(c);
            case "forget_account":
                // Returns JSONObject.NULL for this id, which claims the operation without further
                // work in this method.
                return ID.equals(id) ? JSONObject.NULL : Source.NOT_MINE;
            case "open_chat_window":
                if (!ID.equals(id)) return Source.NOT_MINE;
                openTexts(c);
                return JSONObject.NULL;
            default:
                return Source.NOT_MINE;
        }
    }

    private static JSONObject connect(Context c) throws Exception {
        // Setup is blocked while Phone.smsNeeded still lists any permission.
        if (Phone.smsNeeded(c).length() > 0)
            throw new Exception("Allow Jalberen to read and send texts first.");
        Account a = Accounts.get(c, ID);
        // Only the first connect does setup. A repeat call just returns the existing account as
        // JSON.
        if (a == null) {
            a = Phone.add(c, ID, ID, "Texts");
            // The cutoff is 72 hours back (259,200,000 ms). Each stored text newer than that goes
            // to Inbound.seen with an id from row(), the same id shape that received() would
            // build.
            long cut = System.currentTimeMillis() - HISTORY;
            for (Msg old : since(c, cut)) Inbound.seen(c, old);
            Phone.fresh(c, a);
        }
        return Phone.json(a);
    }

    private static List<Msg> since(Context c, long cut) {
        List<Msg> out = new ArrayList<>();
        // Caches contact names by raw address, so each distinct sender is looked up once, even
        // when the lookup returns null.
        Map<String, String> names = new HashMap<>();
        // Only inbox and sent rows newer than cut are read, oldest first. The cutoff is bound as a
        // query argument.
        try (Cursor cur = c.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                COLS, Telephony.Sms.DATE + " > ? AND type IN ("
                + Telephony.Sms.MESSAGE_TYPE_INBOX + ", " + Telephony.Sms.MESSAGE_TYPE_SENT + ")",
                new String[]{String.valueOf(cut)}, Telephony.Sms.DATE + " ASC")) {
            while (cur != null && cur.moveToNext()) {
                String from = str(cur.getString(1));
                if (!names.containsKey(from)) names.put(from, Contacts.name(c, from));
                out.add(row(cur, names.get(from)));
            }
        }
        return out;
    }

    private static void openTexts(Context c) throws Exception {
        String pkg = Telephony.Sms.getDefaultSmsPackage(c);
        // Prefers the default SMS app's launch intent. When there is no default app, or it has no
        // launch entry, any app in the messaging category is offered instead.
        Intent i = pkg == null ? null : c.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) i = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING);
        try {
            // NEW_TASK lets the activity start from a context that is not an Activity.
            c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            throw new Exception("This phone has no app for texts.");
        }
    }

    // ---- incoming ----

    static void received(Context c, Intent intent) {
        // Incoming texts are ignored until the sms account has been added through connect().
        if (Accounts.get(c, ID) == null) return;
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null) return;
        // A long text arrives in several parts from the same sender.
        Map<String, StringBuilder> bodies = new LinkedHashMap<>();
        Map<String, Long> stamps = new HashMap<>();
        for (SmsMessage p : parts) {
            if (p == null || p.getDisplayOriginatingAddress() == null) continue;
            String from = p.getDisplayOriginatingAddress();
            bodies.computeIfAbsent(from, k -> new StringBuilder()).append(str(p.getDisplayMessageBody()));
            // The first part's timestamp stands for the whole text, which keeps inId() stable. For
            // example, parts stamped 1000 and 1003 give the id time 1000.
            stamps.putIfAbsent(from, p.getTimestampMillis());
        }
        for (Map.Entry<String, StringBuilder> e : bodies.entrySet()) {
            String from = e.getKey(), text = e.getValue().toString();
            // Whitespace-only texts are dropped.
            if (text.trim().isEmpty()) continue;
            String shown = Contacts.name(c, from);
            Msg m = new Msg();
            // The id uses the network timestamp, while at records the local arrival time.
            m.account = ID; m.app = APP; m.id = inId(from, stamps.get(from), text);
            m.thread = number(from); m.fromAddr = from; m.fromName = shown != null ? shown : from;
            m.text = text; m.at = System.currentTimeMillis();
            Inbound.deliver(c, m);
        }
    }

    /** The same id for the same incoming text, whichever path sees it. */
    private static String inId(String from, long at, String text) {
        // Shape: "in:", the normalised number, the timestamp, then the text's hashCode in hex.
        // row() passes date_sent, or date when that is not positive, in place of the broadcast
        // timestamp.
        return "in:" + number(from) + ":" + at + ":" + Integer.toHexString(text.hashCode());
    }

    // ---- sending ----

    private static int send(Context c, SmsManager sms, String to, ArrayList<String> parts)
            throws InterruptedException {
        // A random action per call keeps the results of concurrent sends from reaching each
        // other's receivers.
        String action = c.getPackageName() + ".SMS_SENT." + UUID.randomUUID();
        // One count per part. Each sent-result broadcast counts down once.
        CountDownLatch done = new CountDownLatch(parts.size());
        AtomicInteger result = new AtomicInteger(Activity.RESULT_OK);
        BroadcastReceiver sent = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent i) {
                int r = getResultCode();
                // compareAndSet keeps the first failure code. Later failures and successes do not
                // overwrite it.
                if (r != Activity.RESULT_OK) result.compareAndSet(Activity.RESULT_OK, r);
                done.countDown();
            }
        };
        // Results are handled on their own thread, so the await below does not block their
        // delivery even when send() runs on the main thread.
        HandlerThread ht = new HandlerThread("sms-sent");
        ht.start();
        Handler h = new Handler(ht.getLooper());
        IntentFilter f = new IntentFilter(action);
        // From API 33 an export flag is required. NOT_EXPORTED means the receiver gets only this
        // app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) c.registerReceiver(sent, f, null, h, Context.RECEIVER_NOT_EXPORTED);
        else c.registerReceiver(sent, f, null, h);
        try {
            ArrayList<PendingIntent> pis = new ArrayList<>();
            // Request code i gives each part its own PendingIntent. With equal intents and the
            // same code, the system would hand back one shared PendingIntent.
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;
            for (int i = 0; i < parts.size(); i++)
                pis.add(PendingIntent.getBroadcast(c, i,
                        new Intent(action).setPackage(c.getPackageName()), flags));
            // No delivery-report intents are passed, so only the sent result is awaited.
            sms.sendMultipartTextMessage(to, null, parts, pis, null);
            // Waits at most 30 seconds for all parts; a part with no result by then counts as failed.
            if (!done.await(30, TimeUnit.SECONDS)) return SmsManager.RESULT_ERROR_GENERIC_FAILURE;
            return result.get();
        } finally {
            // An IllegalArgumentException from unregistering is swallowed so that quitSafely still
            // runs.
            try { c.unregisterReceiver(sent); } catch (IllegalArgumentException ignored) {}
            ht.quitSafely();
        }
    }

    /**
     * Only no-service and radio-off get specific text. Every other code, including the generic
     * failure used for a timeout, gets a retry message.
     */
    private static String why(int code) {
        switch (code) {
            case SmsManager.RESULT_ERROR_NO_SERVICE: return "The text did not go out. The phone has no signal.";
            case SmsManager.RESULT_ERROR_RADIO_OFF: return "The text did not go out. The phone is in airplane mode or its mobile network is off.";
            default: return "The text did not go out. Try again.";
        }
    }

    /**
     * True when the store already holds this text within two minutes of the
     * given time. False when it could not look.
     */
    static boolean inStore(Context c, String text, long at) {
        // Returns false on null or empty text, or when READ_SMS is not granted.
        if (text == null || text.isEmpty() || !Phone.granted(c, Manifest.permission.READ_SMS)) return false;
        // Matches the body as given or trimmed, with a date strictly within 120,000 ms either
        // side. For example, at = 1,000,000 matches dates from 880,001 to 1,119,999.
        try (Cursor cur = c.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"_id"}, "(body = ? OR body = ?) AND date > ? AND date < ?",
                new String[]{text, text.trim(), String.valueOf(at - 120000), String.valueOf(at + 120000)}, null)) {
            return cur != null && cur.getCount() > 0;
        } catch (RuntimeException e) {
            // A provider error counts as not found.
            return false;
        }
    }

    // ---- mapping ----

    private static Msg row(Cursor cur, String name) {
        Msg m = new Msg();
        m.account = ID; m.app = APP;
        String addr = str(cur.getString(1));
        m.text = str(cur.getString(2));
        m.at = cur.getLong(3);
        long sent = cur.getLong(4);
        // Any type other than inbox counts as the user's own message.
        m.mine = cur.getInt(5) != Telephony.Sms.MESSAGE_TYPE_INBOX;
        m.thread = number(addr);
        // Outgoing ids use the store's _id, and fromAddr and fromName are left unset.
        if (m.mine) { m.id = "out:" + cur.getLong(0); return m; }

        // Incoming rows get ids of the same shape as received texts, so one
        // text is not shown twice.
        m.id = inId(addr, sent > 0 ? sent : m.at, m.text);
        m.fromAddr = addr;
        m.fromName = name != null ? name : addr;
        return m;
    }

    /** Normalised where that works, so the same sender has one thread. */
    static String number(String a) {
        // null becomes empty. Addresses that are not numbers, such as named senders, come back
        // trimmed but otherwise unchanged.
        a = str(a).trim();
        if (!isNumber(a)) return a;
        String n = PhoneNumberUtils.normalizeNumber(a);
        // If normalisation yields nothing, the trimmed input is kept.
        return n == null || n.isEmpty() ? a : n;
    }

    static boolean isNumber(String a) {
        // Allows only digits, spaces and + ( ) . / - and needs at least three digits. For example,
        // "(0) 12" passes, while "12" and any lettered sender fail.
        return a != null && a.matches("[+0-9 ()./-]+") && a.replaceAll("[^0-9]", "").length() >= 3;
    }

    private static boolean same(String a, String b) {
        a = number(a);
        // b is taken as already normalised. An exact match after normalising a is enough;
        // otherwise PhoneNumberUtils.compare handles format differences between two numbers.
        return a.equals(b) || (isNumber(a) && isNumber(b) && PhoneNumberUtils.compare(a, b));
    }

    /**
     * Turns null into empty so callers can trim and compare without null checks.
     */
    private static String str(CharSequence s) { return s == null ? "" : s.toString(); }
}
