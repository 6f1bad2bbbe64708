package io.jalberen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.telephony.ISms;

import io.jalberen.app.MainActivity;
import io.jalberen.app.pilot.ChatListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host stand-in for the start command (./run): the harness that plays the page, the
 * system and the phone around the real app, which runs under Robolectric. It starts the stand-ins,
 * launches the app from its manifest's launcher intent, creates and starts the services that the
 * app starts (and stops them when it stops them), binds ChatListener once notification access is
 * on, then reads one command a line on standard input and prints what comes back. It only plays:
 * every decision is the app's. The commands are listed in README.md, "Start".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = Start.Page.class)
public class Start {

  /** Runs the harness outside JUnit's reports; the exit code tells whether it ran through. */
  public static void main(String[] args) {
    var result = new JUnitCore().run(Start.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * Robolectric's WebView runs no script and keeps only the last one it was given: this one
   * also hands every script and every load to the harness, which plays the page that would run it.
   */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final BlockingQueue<Object[]> SEEN = new LinkedBlockingQueue<>();
    @RealObject WebView real;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> back) {
      super.evaluateJavascript(script, back);
      SEEN.add(new Object[] { real, "js", script, back });
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
      super.loadUrl(url, headers);
      SEEN.add(new Object[] { real, "load", url, null });
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String base, String data, String type, String enc, String history) {
      super.loadDataWithBaseURL(base, data, type, enc, history);
      SEEN.add(new Object[] { real, "load", "data: " + data.replaceAll("(?s)<style.*?</style>", "")
          .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim(), null });
    }
  }

  private static final String REPLY = "window.__hwReply && window.__hwReply(";
  private static final String EVENT = "window.__hwEvent && window.__hwEvent(";
  private static final Pattern ASK = Pattern.compile(
      "window\\.__jalberen\\.run\\((\\d+), function \\(\\) \\{ return (.*); \\}\\);", Pattern.DOTALL);
  private static final String CHAT_REPLY = "io.jalberen.stubs.CHAT_REPLY";

  private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
  private Application app;
  private Handler main;
  /** The task: the app's activities (controllers) and other apps' screens (intents), top last. */
  private final List<Object> stack = new ArrayList<>();
  private final Set<Object> stopped = new HashSet<>();
  private boolean away;     // Back moved the app's task behind the launcher
  private final Map<String, ServiceController<?>> services = new HashMap<>();
  private ChatListener listener;
  private final Map<String, List<Object[]>> chats = new HashMap<>();
  private final Set<WebView> tabs = new HashSet<>(), scripted = new HashSet<>();
  private final Set<String> asked = new HashSet<>();
  private final Map<Integer, String> shown = new HashMap<>();
  private final Map<Activity, String> titles = new HashMap<>();
  private ShadowActivity.PermissionsRequest ask, seenAsk;
  private ShadowSmsManager.TextMultipartParams text;
  private String answer = "false";
  private int calls, starts, toasts, bars, saved;
  private long last = System.nanoTime();

  @Test
  public void run() throws Exception {
    DeviceKeyStore.install();
    Outside.start();
    Mail.start();
    app = RuntimeEnvironment.getApplication();
    main = new Handler(Looper.getMainLooper());
    // The phone's radio: an SMS service on subscription 1, which Robolectric lacks.
    ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
        ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (p, m, a) ->
            m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false
                : m.getReturnType() == IBinder.class ? new Binder() : null));
    app.registerReceiver(new BroadcastReceiver() {    // the chat app's reply action
      @Override public void onReceive(Context c, Intent i) {
        Bundle in = RemoteInput.getResultsFromIntent(i);
        String said = in == null ? "" : String.valueOf(in.getCharSequence("reply"));
        String pkg = i.getStringExtra("pkg"), title = i.getStringExtra("title");
        chats.computeIfAbsent(pkg + "\n" + title, k -> new ArrayList<>())
            .add(new Object[] { null, said, System.currentTimeMillis() });
        say("chat reply " + pkg + " \"" + title + "\": " + said);
      }
    }, new IntentFilter(CHAT_REPLY), Context.RECEIVER_NOT_EXPORTED);
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (Exception ignored) {
      }
      lines.add("\u0004");
    }, "stdin");
    reader.setDaemon(true);
    reader.start();

    open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    tick();
    say("ready");
    while (true) {
      tick();
      String line = lines.poll(50, TimeUnit.MILLISECONDS);
      if (line == null) continue;
      if (line.equals("\u0004")) break;
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      try {
        command(line);
      } catch (Throwable e) {
        say("error " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
      }
    }
    pause(2);    // what is still on its way
  }

  /** Lets the app's time pass as the clock's does, then reports what came of it. */
  private void tick() {
    long now = System.nanoTime();
    try {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
      last = now;
      services();
      Intent started;
      while ((started = shadowOf(app).getNextStartedActivity()) != null) open(started);
      settle();
      drain();
      watch();
    } catch (Throwable e) {
      last = now;
      say("crash " + e);
      e.printStackTrace();
    }
  }

  private void pause(double seconds) {
    long until = System.nanoTime() + (long) (seconds * 1e9);
    while (System.nanoTime() < until) {
      tick();
      try { Thread.sleep(20); } catch (InterruptedException e) { return; }
    }
  }

  // ---- the commands -------------------------------------------------------------------------

  private void command(String line) throws Exception {
    String[] w = line.split("\\s+", 2);
    String rest = w.length > 1 ? w[1] : "";
    WebView web = web();
    switch (w[0]) {
      // the page
      case "call": {
        String[] a = rest.split("\\s+", 2);
        page("call", String.valueOf(++calls), a[0], a.length > 1 ? a[1] : "{}");
        break;
      }
      case "permissions": page("permissions", String.valueOf(++calls), rest); break;
      case "open": case "bars": case "settings": page(w[0], rest); break;
      case "save": {
        String[] a = rest.split("\\s+", 2);
        page("save", a[0], a.length > 1 ? a[1] : "");
        break;
      }
      case "traded": page("traded", Integer.parseInt(rest.trim())); break;
      case "retry": page("retry"); break;
      case "go":
        if (!client().shouldOverrideUrlLoading(web, request(rest))) web.loadUrl(rest);
        break;
      case "loaded":                  // the page in the address bar finished: it joins the history
        shadowOf(web).pushEntryToHistory(web.getUrl());
        client().onPageFinished(web, web.getUrl());
        break;
      case "failed":
        client().onReceivedError(web, request(web.getUrl()), new WebResourceError() {
          @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
          @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        });
        break;
      case "crash":
        client().onRenderProcessGone(web, new RenderProcessGoneDetail() {
          @Override public boolean didCrash() { return true; }
          @Override public int rendererPriorityAtExit() { return 0; }
        });
        break;
      case "mic":
        chrome().onPermissionRequest(new PermissionRequest() {
          @Override public Uri getOrigin() { return Uri.parse(web.getUrl()); }
          @Override public String[] getResources() { return new String[] { RESOURCE_AUDIO_CAPTURE }; }
          @Override public void grant(String[] r) { say("page microphone granted"); }
          @Override public void deny() { say("page microphone denied"); }
        });
        break;
      case "file": {
        List<String> a = new ArrayList<>(Arrays.asList(rest.isEmpty() ? new String[0] : rest.split("\\s+")));
        boolean many = a.remove("many");
        chrome().onShowFileChooser(web, uris -> say("page files " + (uris == null ? "none" : Arrays.toString(uris))),
            chooser(many, a.toArray(new String[0])));
        break;
      }
      case "pick": pick(rest.isEmpty() ? new String[0] : rest.split("\\s+")); break;
      case "back": goBack(rest.equals("page")); break;
      // the system
      case "grant": grant(rest.isEmpty() ? new String[0] : rest.split("\\s+")); break;
      case "access": access(); break;
      case "browse": {
        Thread t = new Thread(() -> browse(rest), "browser");
        t.setDaemon(true);
        t.start();
        break;
      }
      case "launch": launch(); break;
      case "turn": turn(); break;
      case "tap": tap(rest); break;
      // the phone
      case "sms": {
        String[] a = rest.split("\\s+", 2);
        sms(a[0], a[1]);
        break;
      }
      case "mail": {
        String[] a = words(rest, 4);
        mail(a[0], a[1], a[2], a[3]);
        break;
      }
      case "notify": {
        String[] a = words(rest, 4);
        notify(a[0], a[1], a[2], a[3]);
        break;
      }
      case "sent": sent(rest); break;
      // a tab's page
      case "tab": {
        String[] a = rest.split("\\s+", 3);
        tab(a[0], a[1], new JSONObject(a[2]));
        break;
      }
      case "wait": pause(Double.parseDouble(rest)); break;
      default: say("error unknown command " + w[0]);
    }
  }

  /** A bridge call as the page makes it, on the page's JalberenAndroid. */
  private void page(String name, Object... args) throws Exception {
    Object bridge = shadowOf(web()).getJavascriptInterface("JalberenAndroid");
    for (Method m : bridge.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        m.invoke(bridge, args);
        return;
      }
    }
    throw new IllegalArgumentException("the bridge has no " + name);
  }

  private void goBack(boolean pageCloses) {
    Object top = stack.get(stack.size() - 1);
    if (top instanceof Intent) {      // another app's screen: leaving it returns to the one below
      Intent i = (Intent) top;
      if (Intent.ACTION_GET_CONTENT.equals(i.getAction())) pick(new String[0]);
      else stack.remove(i);
      show();
      return;
    }
    if (pageCloses) answer = "true";
    ((ActivityController<?>) top).get().onBackPressed();
  }

  private void pick(String[] uris) {
    Intent picker = null;
    for (Object o : stack) {
      if (o instanceof Intent && Intent.ACTION_GET_CONTENT.equals(((Intent) o).getAction())) picker = (Intent) o;
    }
    if (picker == null) { say("error no picker is open"); return; }
    Intent data = new Intent();
    if (uris.length == 1) data.setData(Uri.parse(uris[0]));
    if (uris.length > 1) {
      ClipData clip = ClipData.newRawUri("", Uri.parse(uris[0]));
      for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
      data.setClipData(clip);
    }
    Activity asker = asker(picker);
    stack.remove(picker);
    shadowOf(asker).receiveResult(picker, uris.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    show();
  }

  private void grant(String[] names) {
    String[] full = new String[names.length];
    for (int i = 0; i < names.length; i++) full[i] = names[i].contains(".") ? names[i] : "android.permission." + names[i];
    if (full.length > 0) shadowOf(app).grantPermissions(full);
    if (ask == null) return;
    ShadowActivity.PermissionsRequest r = ask;
    ask = null;
    int[] results = new int[r.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(r.requestedPermissions[i]);
    // The answer comes as the system's does, so the activity's request is no longer open.
    Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    for (Object o : stack) {
      if (o instanceof ActivityController && shadowOf(((ActivityController<?>) o).get()).getLastRequestedPermission() == r) {
        shadowOf(((ActivityController<?>) o).get()).internalCallDispatchActivityResult(
            "@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, data);
        if (!stopped.contains(o)) ((ActivityController<?>) o).resume();
      }
    }
  }

  /** Notification access on: the system binds the app's listener. */
  private void access() {
    var me = new ComponentName(app, ChatListener.class);
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(me, true);
    if (listener != null) return;
    listener = Robolectric.buildService(ChatListener.class).create().get();
    listener.onListenerConnected();
    say("service ChatListener bound");
  }

  private void launch() {
    away = false;
    if (stack.isEmpty()) open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    else show();
  }

  /** A turn of the phone: MainActivity is destroyed and created again from its saved state. */
  private void turn() {
    for (Object o : stack) {
      if (o instanceof ActivityController && ((ActivityController<?>) o).get() instanceof MainActivity) {
        // As on a phone, the new one is given the intent last set (Activity#setIntent).
        ReflectionHelpers.setField(o, "intent", ((ActivityController<?>) o).get().getIntent());
        ((ActivityController<?>) o).recreate();
        say("activity MainActivity recreated at " + web().getUrl());
        return;
      }
    }
    say("error MainActivity is not up");
  }

  /** A tap on one of the app's notifications (the newest when no id is given). */
  private void tap(String id) throws Exception {
    StatusBarNotification pick = null;
    for (var n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
      if (id.isEmpty() ? pick == null || n.getPostTime() >= pick.getPostTime() : id.equals(String.valueOf(n.getId()))) pick = n;
    }
    if (pick == null || pick.getNotification().contentIntent == null) { say("error no such notification"); return; }
    pick.getNotification().contentIntent.send();
  }

  /** A page in the browser: its redirects are followed, and an intent: one starts what it names. */
  private void browse(String url) {
    try {
      for (int hops = 0; hops < 10 && url != null; hops++) {
        if (url.startsWith("intent:")) {
          Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE);
          i.setComponent(null);
          main.post(() -> open(i));
          return;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        int status = c.getResponseCode();
        String next = c.getHeaderField("Location");
        InputStream body = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        say("browser " + status + " " + url + (next == null ? "" : " -> " + next)
            + (text.isEmpty() ? "" : ": " + brief(text)));
        url = next == null ? null : next.startsWith("intent:") ? next : new URL(new URL(url), next).toString();
      }
    } catch (Exception e) {
      say("browser error " + e);
    }
  }

  /** A text arriving: the radio's SMS_RECEIVED broadcast, one UCS-2 part per 70 characters. */
  private void sms(String from, String body) throws Exception {
    List<byte[]> pdus = new ArrayList<>();
    for (int at = 0; at < body.length(); at += 70) {
      pdus.add(pdu(from, body.substring(at, Math.min(body.length(), at + 70))));
    }
    app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", pdus.toArray(new Object[0])).putExtra("format", "3gpp"));
  }

  /**
   * Another person's mail to an address on this machine's mail server, its text in a multipart
   * body as the tests send theirs. The address's mailbox is made on first use.
   */
  private void mail(String from, String to, String subject, String text) throws Exception {
    if (Mail.folder(to, "INBOX") == null) {
      Mail.user(to, to);
      say("mailbox " + to + " made; its login and password are the address");
    }
    Mail.drop(Mail.multipart(from, to, subject, UUID.randomUUID() + "@" + from.replaceAll(".*@|>.*", ""), text));
  }

  /** An SMS-DELIVER PDU: no service centre, the sender, UCS-2 text, stamped now (UTC). */
  private static byte[] pdu(String from, String body) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    String digits = from.replaceAll("[^0-9]", "");
    o.write(0x00);
    o.write(0x04);
    o.write(digits.length());
    o.write(from.startsWith("+") ? 0x91 : 0x81);
    for (int i = 0; i < digits.length(); i += 2) {
      int lo = digits.charAt(i) - '0', hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
      o.write(hi << 4 | lo);
    }
    o.write(0x00);
    o.write(0x08);
    Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    int[] stamp = { t.get(Calendar.YEAR) % 100, t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH),
        t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), t.get(Calendar.SECOND), 0 };
    for (int v : stamp) o.write((v % 10) << 4 | v / 10);
    byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
    o.write(ud.length);
    o.write(ud, 0, ud.length);
    return o.toByteArray();
  }

  /**
   * A chat app's message: the app (installed on first use) posts its conversation's whole
   * transcript as a messaging notification with a reply action, and the listener hears it.
   */
  private void notify(String pkg, String title, String from, String said) throws Exception {
    install(pkg);
    List<Object[]> lines = chats.computeIfAbsent(pkg + "\n" + title, k -> new ArrayList<>());
    lines.add(new Object[] { from, said, System.currentTimeMillis() });
    var style = new Notification.MessagingStyle(new Person.Builder().setName("Me").build())
        .setConversationTitle(title).setGroupConversation(!title.equals(from));
    for (Object[] l : lines) {
      style.addMessage((String) l[1], (Long) l[2], l[0] == null ? null : new Person.Builder().setName((String) l[0]).build());
    }
    int id = Math.abs((pkg + "\n" + title).hashCode());
    var reply = PendingIntent.getBroadcast(app, id, new Intent(CHAT_REPLY).setPackage(app.getPackageName())
        .putExtra("pkg", pkg).putExtra("title", title), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    var n = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_action_chat)
        .setCategory(Notification.CATEGORY_MESSAGE).setStyle(style)
        .addAction(new Notification.Action.Builder(Icon.createWithResource(app, android.R.drawable.ic_menu_send),
            "Reply", reply).addRemoteInput(new RemoteInput.Builder("reply").setLabel("Reply").build()).build())
        .build();
    if (listener == null) { say("phone " + pkg + " notified; no listener is bound"); return; }
    for (var old : listener.getActiveNotifications()) {      // a later post replaces the earlier one
      if (old.getPackageName().equals(pkg) && old.getId() == id) listener.cancelNotification(old.getKey());
    }
    String key = shadowOf(listener).addActiveNotification(pkg, id, n);
    listener.onNotificationPosted(listener.getActiveNotifications(new String[] { key })[0]);
  }

  private void install(String pkg) {
    var pm = shadowOf(app.getPackageManager());
    try {
      app.getPackageManager().getApplicationInfo(pkg, 0);
      return;
    } catch (PackageManager.NameNotFoundException e) {
      // not on the phone yet
    }
    PackageInfo p = new PackageInfo();
    p.packageName = pkg;
    p.applicationInfo = new ApplicationInfo();
    p.applicationInfo.packageName = pkg;
    String name = pkg.substring(pkg.lastIndexOf('.') + 1);
    p.applicationInfo.nonLocalizedLabel = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    pm.installPackage(p);
    var launcher = new ComponentName(pkg, pkg + ".Main");
    pm.addActivityIfNotPresent(launcher);
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(launcher, f);
  }

  /** The radio's result for the last text sent: ok (the default), or a failure code or name. */
  private void sent(String how) throws Exception {
    if (text == null) { say("error no text is waiting"); return; }
    int code;
    switch (how) {
      case "": case "ok": code = Activity.RESULT_OK; break;
      case "noservice": code = SmsManager.RESULT_ERROR_NO_SERVICE; break;
      case "radiooff": code = SmsManager.RESULT_ERROR_RADIO_OFF; break;
      case "failure": code = SmsManager.RESULT_ERROR_GENERIC_FAILURE; break;
      default: code = Integer.parseInt(how);
    }
    for (PendingIntent pi : text.getSentIntents()) pi.send(app, code, null);
    text = null;
  }

  /** A tab's page answering question req: body is what its script replies ({ok, data}). */
  private void tab(String account, String req, JSONObject body) throws Exception {
    for (WebView w : tabs) {
      if (!account.equals(account(w))) continue;
      Object bridge = shadowOf(w).getJavascriptInterface("JalberenTab");
      Method emit = bridge.getClass().getMethod("emit", String.class, String.class);
      emit.setAccessible(true);
      emit.invoke(bridge, "chat-reply", body.put("account", account).put("req", Long.parseLong(req)).toString());
      return;
    }
    say("error no tab for " + account);
  }

  // ---- what comes back ----------------------------------------------------------------------

  /** Scripts and loads, as the page (or a tab's page) would take them. */
  @SuppressWarnings("unchecked")
  private void drain() {
    for (Object[] e; (e = Page.SEEN.poll()) != null; ) {
      WebView w = (WebView) e[0];
      String what = (String) e[1], js = (String) e[2];
      ValueCallback<String> back = (ValueCallback<String>) e[3];
      String tab = account(w);
      if (tab != null) {
        tabs.add(w);
        tabSaw(w, tab, what, js, back);
      } else if (what.equals("load")) {
        say("load " + js);
      } else {
        say(js.startsWith(REPLY) ? "reply " + args(js, REPLY)
            : js.startsWith(EVENT) ? "event " + args(js, EVENT) : "js " + brief(js));
        if (back != null) {
          back.onReceiveValue(answer);
          answer = "false";
        }
      }
    }
  }

  private void tabSaw(WebView w, String account, String what, String js, ValueCallback<String> back) {
    if (what.equals("load")) {
      scripted.remove(w);
      say("tab " + account + " load " + js);
      return;
    }
    Matcher m = ASK.matcher(js);
    if (m.find()) {
      boolean in = scripted.contains(w);
      if (in && asked.add(account + " " + m.group(1))) {
        say("tab " + account + " asks " + m.group(1) + ": " + m.group(2).replaceAll("\\s+", " "));
      }
      if (back != null) back.onReceiveValue(in ? "\"asked\"" : "\"missing\"");
      return;
    }
    if (js.startsWith("if (!window.__jalberen)")) {
      if (scripted.add(w)) say("tab " + account + " script in");
    } else {
      say("tab " + account + " js " + brief(js));
    }
    if (back != null) back.onReceiveValue("null");
  }

  /** Toasts, the bars, the app's notifications, a permission asked, a text handed to the radio. */
  private void watch() {
    while (toasts < ShadowToast.shownToastCount()) {
      toasts++;
      say("toast " + ShadowToast.getTextOfLatestToast());
    }
    WebView web = web();
    if (web != null && web.getParent() instanceof View
        && ((View) web.getParent()).getBackground() instanceof ColorDrawable) {
      int color = ((ColorDrawable) ((View) web.getParent()).getBackground()).getColor();
      if (color != bars) {
        bars = color;
        say(String.format("bars #%06X", color & 0xFFFFFF));
      }
    }
    Map<Integer, String> now = new HashMap<>();
    for (var n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
      Bundle x = n.getNotification().extras;
      now.put(n.getId(), x.getCharSequence(Notification.EXTRA_TITLE) + ": " + x.getCharSequence(Notification.EXTRA_TEXT));
    }
    for (var e : now.entrySet()) {
      if (!e.getValue().equals(shown.get(e.getKey()))) say("notification " + e.getKey() + " " + e.getValue());
    }
    for (Integer gone : shown.keySet()) if (!now.containsKey(gone)) say("notification " + gone + " gone");
    shown.clear();
    shown.putAll(now);
    for (Object o : stack) {
      if (!(o instanceof ActivityController)) continue;
      var c = (ActivityController<?>) o;
      var bar = c.get().getActionBar();
      String title = bar == null ? null : String.valueOf(bar.getTitle());
      if (title != null && !title.equals(titles.put(c.get(), title))) {
        say("title " + c.get().getClass().getSimpleName() + ": " + title);
      }
      var r = shadowOf(c.get()).getLastRequestedPermission();
      if (r != null && r != seenAsk) {
        seenAsk = ask = r;
        if (!stopped.contains(c)) c.pause();        // the system's dialog is in front
        say("system asks " + String.join(" ", r.requestedPermissions));
      }
    }
    var resolver = shadowOf(app.getContentResolver()).getInsertStatements();
    while (saved < resolver.size()) {
      var values = resolver.get(saved++).getContentValues();
      if (values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
        say("downloads " + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + " saved");
      }
    }
    var sms = shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams();
    if (sms != null && sms != text) {
      text = sms;
      say("radio text to " + sms.getDestinationAddress() + ": " + String.join("", sms.getParts()));
      shadowOf(app.getSystemService(SmsManager.class)).clearLastSentMultipartTextMessageParams();
    }
  }

  // ---- the system: activities and services ------------------------------------------------

  /** An activity start: the app's own come up (one instance each), another app's are shown. */
  private void open(Intent i) {
    if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) return;   // asks below
    String cls = ours(i);
    if (cls == null) {
      say("start " + describe(i));
      hide();
      stack.add(i);
      return;
    }
    for (int k = stack.size() - 1; k >= 0; k--) {
      Object o = stack.get(k);
      if (!(o instanceof ActivityController) || !((ActivityController<?>) o).get().getClass().getName().equals(cls)) continue;
      var c = (ActivityController<?>) o;
      while (stack.get(stack.size() - 1) != c) {      // brought to the front: what was above goes
        Object top = stack.remove(stack.size() - 1);
        if (top instanceof ActivityController) close((ActivityController<?>) top);
      }
      away = false;
      if (stopped.remove(c)) c.restart();
      else c.pause();
      c.newIntent(i).resume();
      return;
    }
    hide();
    try {
      var c = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), i).setup();
      stack.add(c);
      say("activity " + cls.substring(cls.lastIndexOf('.') + 1) + " up");
    } catch (ClassNotFoundException e) {
      say("error " + e);
    }
  }

  private String ours(Intent i) {
    ComponentName c = i.getComponent();
    if (c == null) {
      // A selector, where there is one, is what finds the activity.
      ResolveInfo r = app.getPackageManager().resolveActivity(i.getSelector() != null ? i.getSelector() : i, 0);
      if (r != null) c = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
    }
    return c != null && c.getPackageName().equals(app.getPackageName()) ? c.getClassName() : null;
  }

  /** Finished activities close, and a task moved to the back stops. */
  private void settle() {
    for (Object o : new ArrayList<>(stack)) {
      if (!(o instanceof ActivityController)) continue;
      var c = (ActivityController<?>) o;
      if (c.get().isFinishing()) {
        boolean top = stack.get(stack.size() - 1) == c;
        stack.remove(c);
        close(c);
        say("activity " + c.get().getClass().getSimpleName() + " closed");
        if (top && !stack.isEmpty()) show();
      } else if (shadowOf(c.get()).isTaskMovedToBack()) {
        ReflectionHelpers.setField(shadowOf(c.get()), "isTaskMovedToBack", false);
        hide();
        away = true;
        say("app moved to the back");
      }
    }
  }

  private void hide() {
    if (stack.isEmpty()) return;
    Object top = stack.get(stack.size() - 1);
    if (top instanceof ActivityController && stopped.add(top)) ((ActivityController<?>) top).pause().stop();
  }

  private void show() {
    if (stack.isEmpty() || away) return;
    Object top = stack.get(stack.size() - 1);
    if (top instanceof ActivityController && stopped.remove(top)) ((ActivityController<?>) top).restart().resume();
  }

  private void close(ActivityController<?> c) {
    if (!stopped.remove(c)) c.pause().stop();
    c.destroy();
  }

  /** Services the app started are created and started; those it stopped, or that stopped, go. */
  private void services() throws Exception {
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      String name = i.getComponent().getClassName();
      ServiceController<?> s = services.get(name);
      if (s == null) {
        s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
        services.put(name, s);
        say("service " + name.substring(name.lastIndexOf('.') + 1) + " started");
      }
      s.withIntent(i).startCommand(0, ++starts);
    }
    for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopService(i.getComponent().getClassName());
    for (String name : new ArrayList<>(services.keySet())) {
      if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
    }
  }

  private void stopService(String name) {
    ServiceController<?> s = services.remove(name);
    if (s == null) return;
    s.destroy();
    say("service " + name.substring(name.lastIndexOf('.') + 1) + " stopped");
  }

  // ---- small helpers ------------------------------------------------------------------------

  /** The app's WebView: the child of MainActivity's root, which a renderer loss replaces. */
  private WebView web() {
    for (Object o : stack) {
      if (!(o instanceof ActivityController)) continue;
      View content = ((ActivityController<?>) o).get().findViewById(android.R.id.content);
      if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0
          && ((ViewGroup) content).getChildAt(0) instanceof ViewGroup) {
        ViewGroup root = (ViewGroup) ((ViewGroup) content).getChildAt(0);
        for (int k = 0; k < root.getChildCount(); k++) {
          if (root.getChildAt(k) instanceof WebView
              && shadowOf((WebView) root.getChildAt(k)).getJavascriptInterface("JalberenAndroid") != null) {
            return (WebView) root.getChildAt(k);
          }
        }
      }
    }
    return null;
  }

  private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }

  private WebChromeClient chrome() { return shadowOf(web()).getWebChromeClient(); }

  /** The app's activity nearest below another app's screen: the one that started it. */
  private Activity asker(Intent screen) {
    for (int k = stack.indexOf(screen) - 1; k >= 0; k--) {
      if (stack.get(k) instanceof ActivityController) return ((ActivityController<?>) stack.get(k)).get();
    }
    throw new IllegalStateException("no activity asked");
  }

  /** The account of a chat tab's WebView, or null for any other. */
  private static String account(WebView w) {
    Object bridge = shadowOf(w).getJavascriptInterface("JalberenTab");
    if (bridge == null) return null;
    try {
      Field tab = bridge.getClass().getDeclaredField("tab");
      tab.setAccessible(true);
      Object t = tab.get(bridge);
      Field id = t.getClass().getDeclaredField("id");
      id.setAccessible(true);
      return (String) id.get(t);
    } catch (ReflectiveOperationException e) {
      return "?";
    }
  }

  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  private static WebChromeClient.FileChooserParams chooser(boolean many, String[] accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return many ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  private static String describe(Intent i) {
    if (i.hasExtra("android.support.customtabs.extra.SESSION")) return "custom tab " + i.getData();
    StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
    if (i.getCategories() != null) s.append(' ').append(i.getCategories());
    if (i.getData() != null) s.append(' ').append(i.getData());
    if (i.getType() != null) s.append(" type=").append(i.getType());
    if (i.getComponent() != null) s.append(' ').append(i.getComponent().flattenToShortString());
    else if (i.getPackage() != null) s.append(" package=").append(i.getPackage());
    if (i.getSelector() != null) s.append(" selector=(").append(describe(i.getSelector())).append(')');
    Bundle x = i.getExtras();
    if (x != null) {
      for (String k : x.keySet()) {
        Object v = x.get(k);
        s.append(' ').append(k).append('=').append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
      }
    }
    return s.toString();
  }

  /** A call's arguments as plain words: the first bare, the rest as JSON. */
  private static String args(String js, String prefix) {
    String inner = js.substring(prefix.length(), js.length() - 1);
    try {
      JSONArray a = new JSONArray("[" + inner + "]");
      StringBuilder s = new StringBuilder(a.getString(0));
      for (int i = 1; i < a.length(); i++) {
        String one = new JSONArray().put(a.get(i)).toString();
        s.append(' ').append(one, 1, one.length() - 1);
      }
      return s.toString();
    } catch (Exception e) {
      return inner;
    }
  }

  private static String brief(String s) {
    s = s.replaceAll("\\s+", " ").trim();
    return s.length() > 160 ? s.substring(0, 160) + "…" : s;
  }

  /** Splits into n words, the last taking the rest; a "quoted phrase" counts as one word, quotes dropped. */
  private static String[] words(String s, int n) {
    String[] out = new String[n];
    Matcher m = Pattern.compile("\\s*(\"([^\"]*)\"|\\S+)").matcher(s);
    int at = 0;
    for (int k = 0; k < n - 1; k++) {
      if (!m.find(at)) throw new IllegalArgumentException("too few words");
      out[k] = m.group(2) != null ? m.group(2) : m.group(1);
      at = m.end();
    }
    out[n - 1] = s.substring(at).trim().replaceAll("^\"(.*)\"$", "$1");
    return out;
  }

  private static synchronized void say(String line) {
    System.out.println(line);
    System.out.flush();
  }
}
