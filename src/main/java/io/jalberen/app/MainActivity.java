package io.jalberen.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import io.jalberen.app.pilot.ChatListener;
import io.jalberen.app.pilot.Commands;
import io.jalberen.app.pilot.Events;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jalberen for Android: the real site in WebView, plus a bridge to native. Google sign-in
 * runs in a Custom Tab that hands its token back through a loopback port.
 */
public class MainActivity extends Activity {

  static final String BASE = "https://app-site.example";
  static final String HOME = BASE + "/app/";
  // What the real site lives on; anything else opens in a Custom Tab.
  static final Set<String> OURS = new HashSet<>(Arrays.asList("app-site.example", "www.app-site.example",
      "preview-site.example", Uri.parse(BASE).getHost()));
  static final int PICK = 1;

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService work = Executors.newCachedThreadPool();
  private final Map<Integer, String> asking = new HashMap<>();
  private final Map<Integer, PermissionRequest> askingWeb = new HashMap<>();
  private int nextAsk = 1;
  /**
   * The name is quoted, but payload is inserted as written and must already be JSON text.
   */
  private final Events.Sink events = (name, payload) -> main.post(() -> this.web.evaluateJavascript(
      "window.__hwEvent && window.__hwEvent(" + JSONObject.quote(name) + ", " + payload + ")",
      null));
  private ServerSocket listener;   // the open Google sign-in, on a loopback port for the duration

  private FrameLayout root;
  private WebView web;
  private ValueCallback<Uri[]> choosing;
  private boolean chooseMany;

  // The Custom Tab sign-in hands back a token; it becomes a web session by trading the
  // token in the page, once the real site is loaded.
  private String pendingToken;
  // A notification tap names the view to open, as data and never code, so even a hand-typed
  // value can only click a link the page already serves.
  private String openView;
  private boolean offline, freshHome;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    root = new FrameLayout(this);
    WebView.setWebContentsDebuggingEnabled(false);     // no remote debugging of the page
    CookieManager.getInstance().setAcceptCookie(true);
    makeWeb();
    setContentView(root);

    edgeToEdge();
    setBars(night() ? 0xFF171512 : 0xFFFDFCFA);

    Events.attach(events);    // native events are pushed to the page

    openView = getIntent().getStringExtra("open");
    // A restored page skips loading home; openView is already set, so onPageFinished still opens
    // it.
    if (saved != null && web.restoreState(saved) != null) return;
    goHome();
  }

  private void makeWeb() {
    web = new WebView(this);
    web.setBackgroundColor(Color.TRANSPARENT);       // the root's color shows until the page paints
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(true);     // media waits for a user gesture
    // A suffix the page can test for.
    s.setUserAgentString(s.getUserAgentString() + " JalberenAndroid/0.2.10");
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

    web.addJavascriptInterface(new Bridge(), "JalberenAndroid");
    web.setWebChromeClient(new Chrome());
    web.setWebViewClient(new Client());
  }

  private void goHome() {
    offline = false;
    freshHome = true;     // clear on arrival, so back cannot walk to a page that is not home
    web.loadUrl(HOME);
  }

  private boolean onOurs() {
    String url = web.getUrl();
    // A missing host becomes the text "null", which is not in OURS.
    return url != null && OURS.contains(String.valueOf(Uri.parse(url).getHost()).toLowerCase());
  }

  // The page's accept="" list becomes file picker filters. Extensions are mapped to MIME types,
  // unknown ones are dropped, and an empty list leaves the picker open to any file.
  private static String[] mimeTypes(String[] accept) {
    Set<String> out = new LinkedHashSet<>();
    if (accept != null) for (String raw : accept) {
      String t = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
      if (t.startsWith(".")) {
        t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(t.substring(1));
      }
      if (t != null && t.contains("/")) out.add(t);
    }
    return out.isEmpty() ? new String[] { "*/*" } : out.toArray(new String[0]);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    if (request == PICK) {
      // The field is cleared before the callback runs, so a chooser opened from inside the
      // callback is not wiped out.
      ValueCallback<Uri[]> cb = choosing;
      choosing = null;
      if (cb != null) cb.onReceiveValue(picked(result, data, chooseMany));
    } else super.onActivityResult(request, result, data);
  }

  private static Uri[] picked(int result, Intent data, boolean many) {
    // null tells the page the pick was cancelled.
    if (result != RESULT_OK || data == null) return null;
    List<Uri> out = new ArrayList<>();
    ClipData clip = data.getClipData();
    if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
      Uri u = clip.getItemAt(i).getUri();
      if (u != null) out.add(u);
    }
    if (out.isEmpty() && data.getData() != null) out.add(data.getData());
    if (out.isEmpty()) return null;
    // A single-file input only ever receives the first pick.
    return (many ? out : out.subList(0, 1)).toArray(new Uri[0]);
  }

  private void cancelChooser() {
    ValueCallback<Uri[]> cb = choosing;
    choosing = null;
    if (cb != null) cb.onReceiveValue(null);
  }

  // Where the engine navigates: the site stays, everything else leaves, the one sign-in route
  // goes native, and any other http(s) opens in a Custom Tab.
  private boolean route(Uri uri) {
    String scheme = String.valueOf(uri.getScheme()).toLowerCase();
    String host = String.valueOf(uri.getHost()).toLowerCase();
    if (!scheme.equals("http") && !scheme.equals("https")) {
      // Returning false lets the engine load these schemes itself; returning true means it loads
      // nothing.
      if (scheme.equals("about") || scheme.equals("data") || scheme.equals("blob")
          || scheme.equals("javascript")) return false;    // internal to the page
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
      } catch (ActivityNotFoundException e) {
        toast("Nothing on this phone can open that link.");
      }
      return true;
    }
    if (host.equals("accounts.google.com")) {
      googleSignIn();      // Google's own page becomes the loopback sign-in
      return true;
    }
    // The leading dot matches subdomains of stripe.com, but not a host that merely ends in
    // "stripe.com".
    if (OURS.contains(host) || host.equals("stripe.com") || host.endsWith(".stripe.com")) {
      return false;        // the site, or the purchase page on the site's own screen
    }
    tab(uri);
    return true;
  }

  private void tab(Uri uri) {
    try {
      new CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, uri);
    } catch (ActivityNotFoundException e) {
      toast("This phone has no browser to open that.");
    }
  }

  private void showOffline() {
    offline = true;
    String html = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
        + "<style>body{margin:0;height:100vh;display:flex;align-items:center;justify-content:center;"
        + "font:16px/1.5 system-ui,sans-serif;background:#fdfcfa;color:#221d19}"
        + "div{max-width:18em;padding:24px;text-align:center}"
        + "button{font:inherit;margin-top:14px;padding:10px 22px;border:0;border-radius:999px;"
        + "background:#221d19;color:#fdfcfa}"
        + "@media(prefers-color-scheme:dark){body{background:#171512;color:#f3efe8}"
        + "button{background:#f3efe8;color:#171512}}"
        + "</style><div><p>No connection. Jalberen needs the internet.</p>"
        + "<button onclick='JalberenAndroid.retry()'>Try again</button></div>";
    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
  }

  @Override
  public void onBackPressed() {
    String url = web.getUrl();
    // Backing out of the offline page, or with no page at all, moves the task to the back rather
    // than finishing the activity.
    if (offline || url == null) { moveTaskToBack(true); return; }
    if (url.startsWith(HOME)) {
      // Let the page close its own overlays first; only step back when it declines.
      web.evaluateJavascript("typeof window.jalberenBack === 'function' && "
          + "window.jalberenBack() === true", result -> {
            // The script's result comes back as JSON text, so only the literal "true" means the
            // page handled Back.
            if (!"true".equals(result)) moveTaskToBack(true);
          });
    } else if (web.canGoBack()) {
      web.goBack();
    } else {
      goHome();
    }
  }

  // Runs a native command for the page and replies with its result as JSON, or its error.
  private void answerCall(String id, String method, String argsJson) {
    String result;
    boolean ok;
    try {
      Object value = Commands.handle(getApplicationContext(), method,
          argsJson != null && !argsJson.isEmpty() ? new JSONObject(argsJson) : new JSONObject());
      // Strings are quoted, Java null and JSONObject.NULL become "null", and anything else is
      // inserted through its toString, which must therefore be valid JSON text.
      result = value == null || value == JSONObject.NULL ? "null"
          : value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
      ok = true;
    } catch (Throwable e) {
      result = JSONObject.quote(e.getMessage() != null ? e.getMessage() : e.toString());
      ok = false;
    }
    reply(id, ok, result);
  }

  private void reply(String id, boolean ok, String json) {
    // The id is quoted and ok is a bare boolean, but json is inserted as written and must be a
    // valid JS expression.
    String js = "window.__hwReply && window.__hwReply(" + JSONObject.quote(id) + ", " + ok + ", "
        + json + ")";
    main.post(() -> web.evaluateJavascript(js, null));
  }

  private void askPermissions(String id, String permissionsJson) {
    String[] wanted;
    try {
      JSONArray list = new JSONArray(permissionsJson);
      wanted = new String[list.length()];
      for (int i = 0; i < list.length(); i++) wanted[i] = list.getString(i);
    } catch (Exception e) {
      reply(id, false, JSONObject.quote("Those aren't permissions."));
      return;
    }
    // One counter numbers both native and page permission requests, so their request codes never
    // collide between asking and askingWeb.
    int req = nextAsk++;
    asking.put(req, id);
    requestPermissions(wanted, req);
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    // Page microphone requests are matched first; only one permission was asked, so only
    // results[0] counts.
    PermissionRequest pending = askingWeb.remove(request);
    if (pending != null) {
      if (results != null && results.length > 0
          && results[0] == PackageManager.PERMISSION_GRANTED) {
        pending.grant(pending.getResources());
      } else {
        pending.deny();
      }
      return;
    }
    String id = asking.remove(request);
    if (id != null) permissionsAnswer(id, permissions, results);
  }

  private void permissionsAnswer(String id, String[] permissions, int[] results) {
    JSONObject out = new JSONObject();
    try {
      for (int i = 0; i < permissions.length; i++) {
        // With no results array every permission is reported as granted; a short array reports the
        // missing ones as denied.
        out.put(permissions[i], results == null
            || i < results.length && results[i] == PackageManager.PERMISSION_GRANTED);
      }
    } catch (Exception e) {
      // reply with whatever was gathered
    }
    // The reply is always ok, even when only part of the map was filled.
    reply(id, true, out.toString());
  }

  private void openSettings(String which) {
    String pkg = "package:" + getPackageName();
    Intent intent;
    switch (String.valueOf(which)) {
      case "battery":
        intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse(pkg));
        break;
      case "notifications":
        intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).putExtra(
                Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                new ComponentName(this, ChatListener.class).flattenToString())
            : new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        break;
      default:
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(pkg));
    }
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // fall back to the general page for the same thing
      Intent fallback = "notifications".equals(which)
          ? new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
          : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(pkg));
      try {
        startActivity(fallback);
      } catch (ActivityNotFoundException e2) {
        toast("This phone has no page for that.");
      }
    }
  }

  private void openNow() {
    // only letters reach the selector
    String view = openView == null ? "" : openView.replaceAll("[^a-z]", "");
    openView = null;
    if (!view.isEmpty() && !offline && onOurs()) {
      web.evaluateJavascript("document.querySelector('.nav-item[data-view=\"" + view
          + "\"]')?.click()", null);
    }
  }

  private void saveDownload(String name, String body) {
    // Rejecting "/" keeps the file directly in Downloads. An empty name is what the page script
    // sends when the blob could not be read.
    if (name == null || name.isEmpty() || name.contains("/")) {
      toast("The file could not be saved.");
      return;
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            name.endsWith(".json") ? "application/json" : "text/plain");
        Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("no place in Downloads");
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
          if (out == null) throw new IOException("Downloads would not open");
          out.write(bytes);
        }
      } else {
        try (OutputStream out = new FileOutputStream(
            new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name))) {
          out.write(bytes);
        }
      }
    } catch (IOException e) {
      toast("The file could not be saved.");
    }
  }

  // Google sign-in in a Custom Tab: the site redirects back to a one-off loopback listener,
  // which checks the random state before taking the token.
  private void googleSignIn() {
    // A new sign-in closes any earlier listener; its accept loop then ends through the
    // IOException.
    closeListener();
    // 24 random bytes become 32 URL-safe characters with no padding (24 × 8 / 6 = 32), so the
    // state goes into a query string as it is.
    byte[] nonce = new byte[24];
    new SecureRandom().nextBytes(nonce);
    String state = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    ServerSocket socket;
    try {
      socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    } catch (IOException e) {
      toast("The Google sign-in could not start. Try again.");
      return;
    }
    listener = socket;
    AtomicBoolean done = new AtomicBoolean(false);
    Thread accept = new Thread(() -> {
      try {
        while (!done.get()) {
          Socket client = socket.accept();
          // Each connection gets its own thread, so a slow browser request does not block the next
          // one.
          new Thread(() -> answer(client, socket, state, done)).start();
        }
      } catch (IOException e) {
        // the listener was closed
      }
    }, "google-sign-in");
    accept.setDaemon(true);
    accept.start();
    // give up after ten minutes
    main.postDelayed(() -> {
      // 600000 ms is ten minutes; only the listener opened here is closed, never one a later
      // sign-in replaced.
      if (listener == socket) closeListener();
    }, 600000);
    tab(Uri.parse(BASE + "/api/app/google?port=" + socket.getLocalPort() + "&state=" + state));
  }

  private void answer(Socket accepted, ServerSocket socket, String state, AtomicBoolean done) {
    try (Socket client = accepted) {
      // A connection that sends nothing gives up after 15 s instead of holding its thread.
      client.setSoTimeout(15000);
      BufferedReader in = new BufferedReader(
          new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
      // The request line looks like "GET /done?state=…&token=… HTTP/1.1"; the target is its second
      // word.
      String first = in.readLine();
      String line;
      do {
        line = in.readLine();      // skip the headers
      } while (line != null && !line.isEmpty());
      String[] parts = first == null ? new String[0] : first.split(" ");
      String target = parts.length > 1 ? parts[1] : "";
      // Any other path, such as a favicon fetch, gets 404 and leaves done untouched.
      if (!target.startsWith("/done?")) {
        head(client, "404 Not Found", null);
        return;
      }
      Uri uri = Uri.parse("http://127.0.0.1" + target);
      // The state is compared before compareAndSet, so a request with a wrong or missing state
      // gets 400 without using up the single success; only the first matching request flips done.
      if (!state.equals(uri.getQueryParameter("state")) || !done.compareAndSet(false, true)) {
        head(client, "400 Bad Request", null);
        return;
      }
      String token = uri.getQueryParameter("token");
      String error = uri.getQueryParameter("error");
      head(client, "302 Found",
          "intent://signed-in#Intent;scheme=jalberen;package=" + getPackageName() + ";end");
      // Listener state and the WebView are only touched on the main thread.
      main.post(() -> {
        if (listener == socket) closeListener();
        if (token != null && !token.isEmpty()) signInWith(token);
        else googleEnded(googleError(error));
        startActivity(new Intent(this, MainActivity.class));
      });
    } catch (IOException e) {
      // the browser went away
    }
  }

  private static void head(Socket client, String status, String location) throws IOException {
    String text = "HTTP/1.1 " + status + "\r\n"
        + (location != null ? "Location: " + location + "\r\n" : "")
        + "Content-Length: 0\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
    OutputStream out = client.getOutputStream();
    out.write(text.getBytes(StandardCharsets.US_ASCII));
    out.flush();
  }

  private static String googleError(String error) {
    switch (String.valueOf(error)) {
      case "expired":
        return "The Google sign-in took too long. Try again.";
      case "account_not_linked":
        return "This email has a Jalberen account without Google. Sign in with your email instead.";
      case "cancelled":
        return "The Google sign-in did not finish. Try again.";
      case "email_not_verified":
        return "Google has not confirmed this email address. Sign in with your email instead.";
      default:
        return "The Google sign-in did not work. Try again.";
    }
  }

  private void signInWith(String token) {
    // The token is only traded inside the loaded site; otherwise it is kept and onPageFinished
    // trades it once home has loaded.
    if (!offline && onOurs()) {
      trade(token);
      return;
    }
    pendingToken = token;
    goHome();
  }

  private void trade(String token) {
    // The fetch runs inside the page, so the session cookie lands in the WebView's jar for the
    // site. A network failure reports status 0, which ends as "did not work".
    web.evaluateJavascript("fetch('/api/auth/one-time-token/verify', {method: 'POST', "
        + "credentials: 'same-origin', headers: {'content-type': 'application/json'}, "
        + "body: JSON.stringify({token: " + JSONObject.quote(token) + "})})"
        + ".then((r) => JalberenAndroid.traded(r.ok ? 200 : r.status), "
        + "() => JalberenAndroid.traded(0))", null);
  }

  // The page may show the outcome itself; otherwise an empty message goes home and any other
  // is shown as a toast.
  private void googleEnded(String message) {
    web.evaluateJavascript("typeof window.jalberenGoogleEnded === 'function' && "
        + "window.jalberenGoogleEnded(" + JSONObject.quote(message) + ") === true", handled -> {
          if ("true".equals(handled)) return;
          if (message.isEmpty()) goHome();
          else toast(message);
        });
  }

  private void closeListener() {
    ServerSocket open = listener;
    if (open == null) return;
    try {
      open.close();
    } catch (IOException e) {
      // already closed
    }
    listener = null;
  }

  private void edgeToEdge() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    Window window = getWindow();
    window.setDecorFitsSystemWindows(false);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    window.setNavigationBarContrastEnforced(false);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      // The root takes the padding, keyboard included, and consumes the insets so the WebView is
      // not padded a second time.
      return WindowInsets.CONSUMED;
    });
  }

  private void setBars(int color) {
    root.setBackgroundColor(color);
    // perceived brightness; a light surface gets dark bar icons
    boolean light = Color.red(color) * 299 + Color.green(color) * 587
        + Color.blue(color) * 114 > 150000;
    Window window = getWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = window.getInsetsController();
      int both = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
      // Both flags are masked, so they are set together or cleared together.
      if (controller != null) controller.setSystemBarsAppearance(light ? both : 0, both);
      return;
    }
    window.setStatusBarColor(color);
    window.setNavigationBarColor(color);
    View decor = window.getDecorView();
    int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0) | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    int now = decor.getSystemUiVisibility();
    // Other system UI flags are kept; only the two light flags change.
    decor.setSystemUiVisibility(light ? now | flags : now & ~flags);
  }

  private boolean night() {
    return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }

  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    String view = intent.getStringExtra("open");
    if (view != null) {
      openView = view;
      if (web.getProgress() == 100) openNow();   // already loaded: open the view now
      // otherwise onPageFinished opens it
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The page re-reads native state on return.
    web.evaluateJavascript("window.__hwEvent && window.__hwEvent('resumed', {})", null);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The engine writes cookies lazily; make the session and every setting durable before the
    // process can be killed in the background.
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    web.saveState(out);
  }

  @Override
  protected void onDestroy() {
    // Events are detached first so nothing new is posted to the page; the chooser is answered and
    // the WebView removed before it is destroyed.
    Events.detach(events);
    work.shutdown();
    closeListener();
    cancelChooser();
    root.removeView(web);
    web.destroy();
    super.onDestroy();
  }

  /* ---- page callbacks ---------------------------------------------------------------- */

  private class Client extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
      // Only top-level navigations are routed; frames load as they ask.
      return req.isForMainFrame() && route(req.getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // The offline page and off-site pages get neither the script nor the token trade.
      if (offline || !onOurs()) return;
      if (freshHome) {         // only now: the error page must be cleared too, or Back reaches it
        freshHome = false;
        view.clearHistory();
      }
      view.evaluateJavascript(PAGE_JS, null);
      if (pendingToken != null) {
        String token = pendingToken;
        pendingToken = null;
        trade(token);
      }
      // A notification tap opens its view once the page has had a moment to settle.
      if (openView != null) main.postDelayed(() -> openNow(), 1500);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
      // Only a failed top-level load shows the offline page; failed subresources are ignored.
      if (req.isForMainFrame()) showOffline();
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // A renderer death must not crash the host app: recover with a fresh engine.
      if (view == web) {
        cancelChooser();
        root.removeView(web);
        web.destroy();
        makeWeb();
        goHome();
      }
      return true;
    }
  }

  private class Chrome extends WebChromeClient {
    @Override
    public void onPermissionRequest(PermissionRequest request) {
      // A page may only ever be granted the microphone, and only once this app holds it.
      for (String r : request.getResources()) {
        // One resource other than the microphone denies the whole request.
        if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) { request.deny(); return; }
      }
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED) {
        request.grant(request.getResources());
      } else {
        int req = nextAsk++;
        askingWeb.put(req, request);
        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, req);
      }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
        FileChooserParams params) {
      cancelChooser();     // a second request must not strand the first one's callback
      String[] types = mimeTypes(params.getAcceptTypes());
      Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType(types.length == 1 ? types[0] : "*/*");
      if (types.length > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, types);
      boolean many = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
      if (many) pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      try {
        startActivityForResult(pick, PICK);
        // The callback is only stored once the picker has started; if it cannot start, the page
        // hears null at once.
        choosing = callback;
        chooseMany = many;
      } catch (ActivityNotFoundException e) {
        callback.onReceiveValue(null);
        toast("This phone has no app to pick files from.");
      }
      return true;
    }
  }

  /**
   * Called from a WebView background thread, never the UI thread, so each method posts to the
   * main thread and, where it acts, first checks that the page is still the site.
   */
  private class Bridge {
    @JavascriptInterface
    public void bars(String rgb) {
      // "rgba(0, 0, 0, 0)" has alpha 0 and is ignored; "rgb(253, 252, 250)" counts as alpha 1. Too
      // many digits, or a value like "1.2.3", fails to parse and is dropped.
      Matcher m = RGB.matcher(rgb == null ? "" : rgb);
      if (!m.matches()) return;
      int color;
      try {
        float alpha = m.group(4) == null ? 1f : Float.parseFloat(m.group(4));
        if (alpha < 0.5f) return;     // a clear or translucent wash is not the page's surface
        color = Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
            Integer.parseInt(m.group(3)));
      } catch (NumberFormatException e) { return; }
      main.post(() -> setBars(color));
    }

    @JavascriptInterface
    public void open(String href) {
      main.post(() -> {
        // The check runs after the post because the WebView is read on the main thread.
        if (!onOurs()) return;     // only the site may route links
        Uri uri = Uri.parse(href);
        // false means the site or a page-internal scheme, so the WebView loads it.
        if (!route(uri)) web.loadUrl(href);   // the site keeps the site
      });
    }

    @JavascriptInterface
    public void save(String name, String body) {
      main.post(() -> {
        if (onOurs()) saveDownload(name, body);
      });
    }

    /**
     * The trade answers with its status: 200 signs in, 400 means the token expired, anything
     * else failed. "" tells googleEnded the sign-in worked.
     */
    @JavascriptInterface
    public void traded(int status) {
      main.post(() -> googleEnded(status == 200 ? "" :
          status == 400 ? "The Google sign-in took too long. Try again."
              : "The Google sign-in did not work. Try again."));
    }

    @JavascriptInterface
    public void retry() {
      main.post(MainActivity.this::goHome);
    }

    /**
     * A native command from the page: arguments in as JSON text, the answer back through
     * window.__hwReply. Runs off the main thread.
     */
    @JavascriptInterface
    public void call(String id, String method, String argsJson) {
      main.post(() -> {
        if (!onOurs()) return;
        // answerCall runs on the pool, and reply posts its answer back to the main thread.
        work.execute(() -> answerCall(id, method, argsJson));
      });
    }

    @JavascriptInterface
    public void permissions(String id, String permissionsJson) {
      main.post(() -> {
        if (!onOurs()) return;
        askPermissions(id, permissionsJson);
      });
    }

    @JavascriptInterface
    public void settings(String which) {
      main.post(() -> {
        if (!onOurs()) return;
        openSettings(which);
      });
    }
  }

  /**
   * Groups 1–3 hold the channels and the optional group 4 holds alpha.
   */
  static final Pattern RGB = Pattern.compile(
      "rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)(?:,\\s*([\\d.]+))?\\)");

  // Injected into every page of the site: it tints the bars to the page's background, sends
  // window.open through the router, and hands blob downloads to the native file saver.
  static final String PAGE_JS =
      "(() => {\n"
      + "  if (window.__jalberenAndroid) return;\n"
      + "  window.__jalberenAndroid = true;\n"
      + "  const A = window.JalberenAndroid;\n"
      + "  let last = \"\";\n"
      + "  const bars = () => {\n"
      + "    const c = document.body ? getComputedStyle(document.body).backgroundColor : \"\";\n"
      + "    if (c && c !== last) { last = c; A.bars(c); }\n"
      + "  };\n"
      + "  const soon = () => { bars(); setTimeout(bars, 450); };\n"
      + "  bars();\n"
      + "  const watch = new MutationObserver(soon);\n"
      + "  watch.observe(document.documentElement, { attributes: true });\n"
      + "  if (document.body) watch.observe(document.body, { attributes: true });\n"
      + "  matchMedia(\"(prefers-color-scheme: dark)\").addEventListener(\"change\", soon);\n"
      + "  window.open = (url) => { try { A.open(new URL(url, location.href).href); }"
      + " catch (_) {} return null; };\n"
      + "  const click = HTMLAnchorElement.prototype.click;\n"
      + "  HTMLAnchorElement.prototype.click = function () {\n"
      + "    if (this.download && this.href.startsWith(\"blob:\")) {\n"
      + "      const name = this.download;\n"
      + "      fetch(this.href).then((r) => r.text()).then((t) => A.save(name, t),"
      + " () => A.save(\"\", \"\"));\n"
      + "      return;\n"
      + "    }\n"
      + "    return click.call(this);\n"
      + "  };\n"
      + "})();\n";
}
