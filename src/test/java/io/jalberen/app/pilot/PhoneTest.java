/*
 * Drives the app's command layer under Robolectric to check both phone channels end to end. Texts
 * arrive as a built SMS_RECEIVED broadcast and leave through the shadowed SmsManager. Chat
 * messages arrive as messaging notifications handed straight to ChatListener, and replies leave by
 * firing the notification's reply PendingIntent. The helpers build these inputs and poll the inbox
 * and the SMS shadow for work finished on other threads. send_draft runs on one background
 * executor, so the test thread stays free to answer the send's result intent. Each test enables a
 * channel with add_phone_account only after granting the permission or listener access it needs.
 */
package io.jalberen.app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/** Jobs 27 and 28: texts through the phone's messages, chat apps through their notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhoneTest {

    private static final String NUMBER = "+15550100199", TALK = "org.example.talk";
    private Application app;
    /**
     * One worker thread is shared by every sendDraft call in a test. The SMS send only finishes
     * after the test fires its sent intent, so it cannot run on the test thread. tearDown
     * interrupts the worker so a send still waiting does not outlive the test.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();

    @Before public void setUp() { app = RuntimeEnvironment.getApplication(); }

    @After public void tearDown() { bg.shutdownNow(); }

    /**
     * The alternating key/value arguments are passed to Store.o to form the command's JSON
     * arguments.
     */
    private Object cmd(String name, Object... kv) throws Exception {
        return Commands.handle(app, name, Store.o(kv));
    }

    private void refused(String message, String name, Object... kv) {
        // The command must throw with exactly this message. If it returns, fail throws an
        // AssertionError, which is not an Exception, so the catch does not swallow it.
        try { cmd(name, kv); fail(name + " went through"); }
        catch (Exception e) { assertEquals(message, e.getMessage()); }
    }

    /** The inbox rows of one account, waiting for a delivery made on another thread. */
    private JSONArray rows(String account, int n) throws Exception {
        // Polls up to 101 times, 50 ms apart, for about five seconds. On the last try it returns
        // whatever is there instead of failing, so callers assert the length themselves. With n =
        // 0 it returns on the first call, which is how tests read the current count.
        for (int i = 0; ; i++) {
            JSONArray r = (JSONArray) cmd("inbox", "account", account);
            if (r.length() >= n || i == 100) return r;
            Thread.sleep(50);
        }
    }

    /** Holds a reply on the item and sends it with send_draft on a thread of its own. */
    private Future<Object> sendDraft(String id, String text) {
        // Gives the item a held draft built by Pilot.held from its saved JSON before sending; the
        // failed-send test expects this draft to survive.
        Inbox.setDraft(app, id, Pilot.held(Inbox.load(app, id), "draft"));
        return bg.submit((Callable<Object>) () -> cmd("send_draft", "id", id, "body", text));
    }

    private static String failure(Future<Object> f) throws Exception {
        // Returns the message of the exception the command threw. A TimeoutException from get is
        // not caught, and a normal result fails the test. The return after fail is never reached.
        try { f.get(10, TimeUnit.SECONDS); } catch (ExecutionException e) { return e.getCause().getMessage(); }
        fail("it went through");
        return null;
    }

    // ---- texts ----

    /** An SMS-DELIVER PDU in UCS-2, as the radio hands it over. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Drops the leading '+'. The digit count is written before the digits, and each pair of
        // digits goes out nibble-swapped.
        String d = from.substring(1);
        b.write(0); b.write(0x04); b.write(d.length()); b.write(0x91);
        // An odd count is padded with F. For example, "15550100199" has 11 digits, becomes
        // "15550100199F", and its first pair "15" is written as parseInt("51", 16) = 0x51.
        if (d.length() % 2 == 1) d += "F";
        for (int i = 0; i < d.length(); i += 2) b.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        b.write(0); b.write(0x08);
        b.writeBytes(new byte[]{0x52, 0x10, 0x10, 0x21, 0x00, 0x00, 0x00});
        // Each character takes two bytes in UTF-16BE, and the length byte counts bytes, so "Are
        // you " gives 16.
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        b.write(ud.length); b.writeBytes(ud);
        return b.toByteArray();
    }

    /** The system's SMS_RECEIVED broadcast, as it sends it: to holders of RECEIVE_SMS. */
    private void receive(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        // One PDU per part, all from the same sender. The first test sends two parts and expects
        // them joined in order into one sentence.
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(from, parts[i]);
        // RECEIVE_SMS is the required permission, so only receivers holding it get the broadcast.
        // Idling the main looper delivers it before returning, but the inbox write may land later,
        // which is why callers poll with rows.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus).putExtra("format", "3gpp"), Manifest.permission.RECEIVE_SMS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowSmsManager.TextMultipartParams sent() throws Exception {
        ShadowSmsManager sms = shadowOf(app.getSystemService(SmsManager.class));
        // Polls the shadow for about five seconds because the send happens on the bg thread.
        // Returns null if nothing went out in time.
        for (int i = 0; i < 100 && sms.getLastSentMultipartTextMessageParams() == null; i++) Thread.sleep(50);
        return sms.getLastSentMultipartTextMessageParams();
    }

    /** The radio's SMS service, which Robolectric lacks: texts go out on subscription 1. */
    private static void radio() {
        // The proxy answers every method by its return type alone: 1 for int, false for boolean, a
        // fresh Binder for IBinder, and null otherwise.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (p, m, a) ->
                        m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false
                        : m.getReturnType() == IBinder.class ? new Binder() : null));
    }

    private void textsOn() throws Exception {
        // The radio stub and the grants must come before add_phone_account, which refuses texts
        // without the permissions, as the first test shows.
        radio();
        shadowOf(app).grantPermissions(Phone.SMS_PERMISSIONS);
        cmd("add_phone_account", "kind", "sms");
    }

    @Test public void textsComeInAndRepliesGoOutBySms() throws Exception {
        refused("Allow Jalberen to read and send texts first.", "add_phone_account", "kind", "sms");
        // Before the grant, status lists three missing permissions. After textsOn the list is
        // empty and connected is true.
        assertEquals(3, ((JSONObject) cmd("phone_status")).getJSONObject("sms").getJSONArray("permissions").length());
        textsOn();
        JSONObject sms = ((JSONObject) cmd("phone_status")).getJSONObject("sms");
        assertTrue(sms.getBoolean("connected"));
        assertEquals(0, sms.getJSONArray("permissions").length());

        receive(NUMBER, "Are you ", "coming tonight?");
        JSONObject row = rows("sms", 1).getJSONObject(0);
        assertEquals(NUMBER, row.getString("subject"));
        assertEquals("sms/" + NUMBER, row.getString("thread"));
        // The row holds the subject and thread key. The joined text of both parts is checked on
        // the full item from Inbox.load.
        assertEquals("Are you coming tonight?", Inbox.load(app, row.getString("id")).getString("text"));

        Future<Object> send = sendDraft(row.getString("id"), "Yes, at eight.");
        ShadowSmsManager.TextMultipartParams out = sent();
        assertEquals(NUMBER, out.getDestinationAddress());
        assertEquals("Yes, at eight.", String.join("", out.getParts()));
        // Firing the first sent intent with RESULT_OK is what lets the background send finish;
        // without it, send.get would time out.
        out.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        send.get(10, TimeUnit.SECONDS);
        assertEquals("answered", Inbox.load(app, row.getString("id")).getString("done"));
        // The thread now holds the received text and the reply, hence two entries.
        assertEquals(2, Inbox.thread(app, "sms/" + NUMBER).size());

        cmd("open_chat_window", "id", "sms");
        // For the sms account, open_chat_window starts an ACTION_MAIN activity.
        assertEquals(Intent.ACTION_MAIN, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test public void aFailedSendIsReadBackAndTheDraftKept() throws Exception {
        textsOn();
        receive(NUMBER, "Call me");
        String id = rows("sms", 1).getJSONObject(0).getString("id");
        Future<Object> send = sendDraft(id, "Later");
        // RESULT_ERROR_NO_SERVICE comes back as the no-signal message, and the draft stays on the
        // item.
        sent().getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        assertEquals("The text did not go out. The phone has no signal.", failure(send));
        assertNotNull(Inbox.load(app, id).optJSONObject("draft"));
    }

    @Test public void textsBeforeTheAccountAreNotKept() throws Exception {
        shadowOf(app).grantPermissions(Phone.SMS_PERMISSIONS);
        receive(NUMBER, "Hello?");
        // The permissions are granted but no account was added, so nothing may be kept. The 300 ms
        // sleep gives any background write time to appear before the count is read with n = 0.
        Thread.sleep(300);
        assertEquals(0, rows("sms", 0).length());
    }

    // ---- chat apps ----

    /** A messaging notification of the app with a reply action, as the listener is handed it. */
    private void post(ChatListener listener, String text) throws Exception {
        Person me = new Person.Builder().setName("Me").build();
        Person ann = new Person.Builder().setName("Ann").build();
        // The reply intent targets this app's own package, so firing it shows in the shadow's
        // broadcast list. FLAG_MUTABLE lets the sender fill in the RemoteInput results.
        PendingIntent replyTo = PendingIntent.getBroadcast(app, 7, new Intent("talk.REPLY").setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        // The RemoteInput key "words" is where the reply text lands; the test reads it back under
        // that key.
        Notification.Action reply = new Notification.Action.Builder(null, "Reply", replyTo)
                .addRemoteInput(new RemoteInput.Builder("words").setLabel("Reply").build())
                .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY).build();
        Notification n = new Notification.Builder(app, "talk").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setCategory(Notification.CATEGORY_MESSAGE).addAction(reply)
                .setStyle(new Notification.MessagingStyle(me).addMessage(text, System.currentTimeMillis(), ann))
                .build();
        // Posted under the other app's package and uid with this process's user, and handed to the
        // listener directly, not through the notification manager.
        listener.onNotificationPosted(new StatusBarNotification(TALK, TALK, 1, null, 10123, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    @Test public void chatNotificationsComeInAndRepliesFireTheirAction() throws Exception {
        refused("Give Jalberen notification access first.", "add_phone_account", "kind", "chat");
        // Without listener access the chat account is refused. Granting access to ChatListener's
        // component lets add_phone_account return the id "chat".
        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(app, ChatListener.class), true);
        assertEquals("chat", ((JSONObject) cmd("add_phone_account", "kind", "chat")).getString("id"));
        assertTrue(((JSONObject) cmd("phone_status")).getJSONObject("chat").getBoolean("access"));

        // Installs a fake app with a label and a launcher activity. The account takes its name
        // from the label, and open_chat_window launches that activity.
        PackageInfo talk = new PackageInfo();
        talk.packageName = TALK;
        talk.applicationInfo = new ApplicationInfo();
        talk.applicationInfo.packageName = TALK;
        talk.applicationInfo.nonLocalizedLabel = "Talk";
        shadowOf(app.getPackageManager()).installPackage(talk);
        ComponentName main = new ComponentName(TALK, TALK + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        ChatListener listener = Robolectric.setupService(ChatListener.class);
        post(listener, "Lunch at one?");
        // Each chat app gets its own account id, "chat:" plus the package name.
        JSONObject row = rows("chat:" + TALK, 1).getJSONObject(0);
        assertEquals("Ann", row.getJSONObject("from").getString("name"));
        assertEquals("Talk", Accounts.get(app, "chat:" + TALK).name);

        // Counting broadcasts first proves the last one was fired by this send and not an earlier
        // one.
        int had = shadowOf(app).getBroadcastIntents().size();
        sendDraft(row.getString("id"), "See you there").get(10, TimeUnit.SECONDS);
        List<Intent> fired = shadowOf(app).getBroadcastIntents();
        Intent got = fired.get(fired.size() - 1);
        assertTrue(fired.size() > had);
        assertEquals("talk.REPLY", got.getAction());
        assertEquals("See you there", RemoteInput.getResultsFromIntent(got).getCharSequence("words").toString());

        cmd("open_chat_window", "id", "chat:" + TALK);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // The bare "chat" account opens the listener-detail settings screen instead of an app.
        cmd("open_chat_window", "id", "chat");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        // After forget_account, a new notification adds no row, so the count stays the same. A
        // reply to the old item is refused with the notification-gone message.
        int kept = rows("chat:" + TALK, 0).length();
        cmd("forget_account", "id", "chat:" + TALK);
        post(listener, "Still on?");
        Thread.sleep(300);
        assertEquals(kept, rows("chat:" + TALK, 0).length());
        assertEquals("Talk's notification for this chat is gone. Open Talk to answer.",
                failure(sendDraft(row.getString("id"), "Yes")));
    }
}
