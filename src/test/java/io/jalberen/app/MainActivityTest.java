/*
 * Drives MainActivity under Robolectric by calling its own WebViewClient, WebChromeClient and
 * JalberenAndroid bridge directly, then reads what the shadowed WebView, the activity and the
 * toasts recorded. Every test starts from a fresh activity built by launch(). start() can rebuild
 * it with another intent or a saved bundle. Replies can reach the page after a delay, so await()
 * idles the main looper and polls the last evaluated script until it has the expected prefix.
 * Small factories build requests, errors, permission asks and chooser params, so each callback
 * gets exactly the case under test.
 */
package io.jalberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.jalberen.app.pilot.Events;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The app shell: MainActivity driven through its own WebViewClient, WebChromeClient and bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Both fields are kept so a test can save state, pause, stop or destroy the same activity;
   * start() replaces both.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void launch() {
    start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), null);
  }

  /**
   * With a bundle the controller runs setup(saved), so state is restored instead of a plain
   * create; launch() passes null, so each test begins from the bare intent.
   */
  private void start(Intent intent, Bundle saved) {
    controller = Robolectric.buildActivity(MainActivity.class, intent);
    controller = saved == null ? controller.setup() : controller.setup(saved);
    activity = controller.get();
  }

  /**
   * The content frame's first child is the activity's root layout: its background carries the bar
   * color and its first child is the WebView.
   */
  private ViewGroup root() {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private WebView web() { return (WebView) root().getChildAt(0); }

  private ShadowWebView page() { return shadowOf(web()); }

  private WebViewClient client() { return page().getWebViewClient(); }

  private WebChromeClient chrome() { return page().getWebChromeClient(); }

  /**
   * The shadow keeps only the most recent script, so each new evaluation hides the one before;
   * await() polls for that reason.
   */
  private String js() { return page().getLastEvaluatedJavascript(); }

  /** The page calling JalberenAndroid; the bridge's class is private, as the page never sees it. */
  private void bridge(String name, Object... args) throws Exception {
    // The bridge's class is private, so it is reached by reflection: every public method with the
    // given name and the same argument count is made accessible and invoked.
    Object bridge = page().getJavascriptInterface("JalberenAndroid");
    for (Method m : bridge.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        m.invoke(bridge, args);
      }
    }
    // Idling runs whatever the call posted to the main thread before the test reads the results.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main thread until the page is handed a script starting with the prefix. */
  private String await(String prefix) throws Exception {
    // Up to 500 rounds with a 10 ms sleep each, about five seconds plus idle time, then it fails
    // and shows the last script seen.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (js() != null && js().startsWith(prefix)) return js();
      Thread.sleep(10);
    }
    throw new AssertionError("the page got " + js());
  }

  /**
   * Only the URL and the main-frame flag vary; the rest describe a gesture-started GET, so the
   * client's decision rests on those two.
   */
  private static WebResourceRequest request(String url, boolean main) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return main; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  /**
   * Pops the next started intent from the shadow's queue, so each call sees a new one, or null
   * when none is left.
   */
  private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

  // 1. Open

  @Test
  public void sitePagesGetTheScriptAndANotificationOpensItsView() {
    // The open extra names a view: once the home page finishes, the page script is injected, and
    // 1.5 s later the matching nav item is clicked.
    start(new Intent(activity, MainActivity.class).putExtra("open", "automations"), null);
    assertEquals(MainActivity.HOME, page().getLastLoadedUrl());
    client().onPageFinished(web(), MainActivity.HOME);
    assertEquals(MainActivity.PAGE_JS, js());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals("document.querySelector('.nav-item[data-view=\"automations\"]')?.click()", js());

    web().loadUrl("https://example.org/");      // off the site: no script
    client().onPageFinished(web(), "https://example.org/");
    assertEquals("document.querySelector('.nav-item[data-view=\"automations\"]')?.click()", js());
  }

  @Test
  public void aRestoredPageIsKeptInsteadOfLoadingHome() {
    // Pushing a history entry puts the WebView on a settings page; rebuilding from the saved
    // bundle must show that page rather than load HOME again.
    page().pushEntryToHistory(MainActivity.BASE + "/app/settings");
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    start(new Intent(activity, MainActivity.class), saved);
    assertEquals(MainActivity.BASE + "/app/settings", web().getUrl());
  }

  // 2. Native commands

  @Test
  public void callsReplyWithTheResultOrTheError() throws Exception {
    // The reply echoes the call id, then success, then the result or the error text; unread_count
    // gives 0 here.
    bridge("call", "1", "unread_count", "{}");
    assertEquals("window.__hwReply && window.__hwReply(\"1\", true, 0)", await("window.__hwReply"));
    bridge("call", "2", "no_such_thing", "");
    // An unknown command fails with a message quoting its name, escaped once for the JSON string
    // and once more for the Java literal.
    assertEquals("window.__hwReply && window.__hwReply(\"2\", false, \"The phone can't do \\\"no_such_thing\\\" yet.\")",
        await("window.__hwReply && window.__hwReply(\"2\""));

    // After a page outside BASE is loaded, no reply for id 3 may appear; the sleep gives a late
    // reply time to show up before the check.
    web().loadUrl("https://example.org/");      // off the site, the bridge does nothing
    bridge("call", "3", "unread_count", "{}");
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(js().contains("\"3\""));
  }

  // 3. Events

  @Test
  public void eventsReachThePageAndReturningSaysResumed() throws Exception {
    // An emitted event reaches the page as __hwEvent(name, payload), with the payload serialized
    // as JSON.
    Events.emit("inbox", new JSONObject().put("added", 1));
    assertEquals("window.__hwEvent && window.__hwEvent(\"inbox\", {\"added\":1})", await("window.__hwEvent"));
    // Coming back through restart and resume must leave the resumed event as the last script.
    controller.pause().stop().restart().resume();
    assertEquals("window.__hwEvent && window.__hwEvent('resumed', {})", js());

    // The old WebView's shadow is held so its last script can be read after destroy: a later emit
    // must not reach it.
    ShadowWebView closed = page();
    controller.pause().stop().destroy();        // a closed activity hears nothing more
    Events.emit("inbox", new JSONObject());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("window.__hwEvent && window.__hwEvent('resumed', {})", closed.getLastEvaluatedJavascript());
  }

  // 4. Links

  @Test
  public void linksStayLeaveForATabOrGoToAnotherApp() throws Exception {
    // Same-site pages, the checkout host, about:blank and any subframe stay in the WebView
    // (false), and none of them starts an activity.
    assertFalse(client().shouldOverrideUrlLoading(web(), request(MainActivity.BASE + "/app/x", true)));
    assertFalse(client().shouldOverrideUrlLoading(web(), request("https://checkout.stripe.com/c", true)));
    assertFalse(client().shouldOverrideUrlLoading(web(), request("about:blank", true)));
    assertFalse(client().shouldOverrideUrlLoading(web(), request("https://example.org/frame", false)));
    assertNull(started());

    // A host that merely ends in the same letters as the checkout domain counts as another site:
    // it goes out as a custom tab, which the session extra marks.
    assertTrue(client().shouldOverrideUrlLoading(web(), request("https://notstripe.com/", true)));
    Intent tab = started();
    assertEquals(Uri.parse("https://notstripe.com/"), tab.getData());
    assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

    // A non-web scheme leaves for another app through a plain browsable VIEW intent.
    assertTrue(client().shouldOverrideUrlLoading(web(), request("mailto:ann@example.org", true)));
    Intent mail = started();
    assertEquals(Intent.ACTION_VIEW, mail.getAction());
    assertTrue(mail.hasCategory(Intent.CATEGORY_BROWSABLE));

    // The bridge's open starts an intent for off-site URLs and loads site URLs in the WebView
    // itself.
    bridge("open", "https://example.org/doc");           // window.open
    assertEquals(Uri.parse("https://example.org/doc"), started().getData());
    bridge("open", MainActivity.BASE + "/app/billing");
    assertEquals(MainActivity.BASE + "/app/billing", page().getLastLoadedUrl());
  }

  // 5. Google sign-in

  @Test
  public void googleSignInComesBackThroughTheLoopbackAndIsTradedInThePage() throws Exception {
    // The Google accounts host is never loaded in the WebView; instead a tab opens
    // BASE/api/app/google, carrying port and state as query parameters.
    assertTrue(client().shouldOverrideUrlLoading(web(), request("https://accounts.google.com/o", true)));
    Uri tab = started().getData();
    assertEquals(MainActivity.BASE + "/api/app/google", tab.buildUpon().clearQuery().build().toString());
    // The loopback server listens on the port named in the tab URL and accepts only the matching
    // state.
    String done = "http://127.0.0.1:" + tab.getQueryParameter("port") + "/done?state=";

    // A wrong state gets 400. The right state gets a 302 to an intent URL for the app's jalberen
    // scheme; the token is then traded in the page by a fetch to the one-time-token endpoint, and
    // MainActivity is started again.
    assertEquals(400, get(done + "wrong&token=t").getResponseCode());
    HttpURLConnection ok = get(done + tab.getQueryParameter("state") + "&token=tok1");
    assertEquals(302, ok.getResponseCode());
    assertEquals("intent://signed-in#Intent;scheme=jalberen;package=io.jalberen.app;end",
        ok.getHeaderField("Location"));
    assertTrue(await("fetch('/api/auth/one-time-token/verify'").contains("{token: \"tok1\"}"));
    assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

    // traded reports the status of that fetch. A 400 ends the sign-in with a timeout message,
    // which shows as a toast once the page's callback answers false.
    bridge("traded", 400);
    assertTrue(js().contains("window.jalberenGoogleEnded(\"The Google sign-in took too long. Try again.\")"));
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals("The Google sign-in took too long. Try again.", ShadowToast.getTextOfLatestToast());

    // On the login page a successful trade, with the callback answering false, loads HOME.
    web().loadUrl(MainActivity.BASE + "/app/login");
    bridge("traded", 200);
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(MainActivity.HOME, page().getLastLoadedUrl());     // signed in: home
  }

  /**
   * Redirects are not followed, so the 302 and its Location header can be read.
   */
  private static HttpURLConnection get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setInstanceFollowRedirects(false);
    return c;
  }

  // 6. Permissions

  @Test
  public void permissionsAreAskedAndAnsweredAsAMap() throws Exception {
    // The page passes the permission names as a JSON array. Both go out in one request, and the
    // reply maps each name to whether it was granted.
    bridge("permissions", "p1", "[\"" + Manifest.permission.RECORD_AUDIO + "\", \"" + Manifest.permission.READ_CONTACTS + "\"]");
    var asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(2, asked.requestedPermissions.length);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
    assertEquals("window.__hwReply && window.__hwReply(\"p1\", true, {\"android.permission.RECORD_AUDIO\":true,"
        + "\"android.permission.READ_CONTACTS\":false})", await("window.__hwReply"));

    // Text that is not a JSON array is refused with an error reply.
    bridge("permissions", "p2", "not json");
    assertEquals("window.__hwReply && window.__hwReply(\"p2\", false, \"Those aren't permissions.\")",
        await("window.__hwReply && window.__hwReply(\"p2\""));
  }

  @Test
  public void thePageGetsOnlyTheMicrophoneAndOnlyOnceTheAppHasIt() {
    List<String> heard = new ArrayList<>();
    // A page asking for audio and video together is denied at once.
    chrome().onPermissionRequest(webAsk(heard, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
        PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    assertEquals(List.of("deny"), heard);

    // A request for audio alone makes the app ask for RECORD_AUDIO first; grant reaches the page
    // only after that request comes back granted.
    chrome().onPermissionRequest(webAsk(heard, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    var asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(List.of(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] { PackageManager.PERMISSION_GRANTED });
    assertEquals(List.of("deny", "grant"), heard);
  }

  private static PermissionRequest webAsk(List<String> heard, String... resources) {
    return new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(MainActivity.BASE); }
      @Override public String[] getResources() { return resources; }
      @Override public void grant(String[] r) { heard.add("grant"); }
      @Override public void deny() { heard.add("deny"); }
    };
  }

  // 7. Settings pages

  @Test
  public void settingsOpenTheirPageOrSayThereIsNone() throws Exception {
    // battery opens the ignore-battery-optimizations request for this package, notifications opens
    // the listener detail page naming ChatListener, and app opens the app details page.
    bridge("settings", "battery");
    Intent battery = started();
    assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
    assertEquals(Uri.parse("package:io.jalberen.app"), battery.getData());
    bridge("settings", "notifications");
    Intent access = started();
    assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", access.getAction());
    assertEquals("io.jalberen.app/io.jalberen.app.pilot.ChatListener",
        access.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"));
    bridge("settings", "app");
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started().getAction());

    // With checkActivities on, an intent that no activity handles is not started, and the app
    // shows a toast instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // a phone without them
    bridge("settings", "battery");
    assertEquals("This phone has no page for that.", ShadowToast.getTextOfLatestToast());
  }

  // 8. File picking

  @Test
  public void fileInputsPickThroughThePhonesPicker() {
    List<Uri[]> got = new ArrayList<>();
    chrome().onShowFileChooser(web(), got::add, chooser(true, ".pdf", "image/png", ".nosuch"));
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("*/*", pick.getType());
    assertEquals(List.of("application/pdf", "image/png"),
        Arrays.asList(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // The two picked files arrive as ClipData; in multiple mode the callback gets both.
    ClipData two = ClipData.newRawUri("", Uri.parse("content://a/1"));
    two.addItem(new ClipData.Item(Uri.parse("content://a/2")));
    Intent data = new Intent();
    data.setClipData(two);
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, data);
    assertEquals(2, got.get(0).length);

    // In single mode the one accepted type becomes the intent type, and only the first URI of the
    // same two-item result is passed on.
    chrome().onShowFileChooser(web(), got::add, chooser(false, "image/png"));     // one file only
    pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("image/png", pick.getType());
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, data);
    assertEquals(List.of(Uri.parse("content://a/1")), Arrays.asList(got.get(1)));

    // Opening a second chooser while one is pending answers the first with null; a cancelled pick
    // is also answered with null.
    chrome().onShowFileChooser(web(), got::add, chooser(false));
    chrome().onShowFileChooser(web(), got::add, chooser(false));     // the first hears null
    assertNull(got.get(2));
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertNull(got.get(3));
  }

  /**
   * createIntent returns null here, so the pick intent checked above is one the activity builds
   * itself.
   */
  private static WebChromeClient.FileChooserParams chooser(boolean many, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return many ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  // 9. Saving a download

  @Test
  public void blobsAreSavedToDownloads() throws Exception {
    var resolver = shadowOf(activity.getContentResolver());
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // A stream is registered for the first Downloads row, so the test can read what the save
    // writes. The insert's values show the name and the MIME type that follows from the .json
    // extension.
    resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), file);
    bridge("save", "notes.json", "{\"a\":1}");
    var values = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("notes.json", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("application/json", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("{\"a\":1}", file.toString(StandardCharsets.UTF_8));

    // A name with a path part and an empty name with empty content are both refused without an
    // insert; each shows the same failure toast, which makes two toasts in all.
    bridge("save", "../notes.txt", "x");     // only straight into Downloads
    bridge("save", "", "");                  // the page could not read the blob
    assertEquals(1, resolver.getInsertStatements().size());
    assertEquals(2, ShadowToast.shownToastCount());
    assertEquals("The file could not be saved.", ShadowToast.getTextOfLatestToast());
  }

  // 10. Offline, Back, bars, renderer loss

  @Test
  public void offlinePageTriesAgainAndBackLeavesIt() throws Exception {
    // A failed subresource leaves the page alone. Only a main-frame error replaces it with offline
    // HTML that calls JalberenAndroid.retry(). Back on that page moves the task to the back, and
    // retry loads HOME.
    web().loadUrl(MainActivity.BASE + "/app/inbox");
    client().onReceivedError(web(), request("https://cdn.example/x.js", false), error());
    assertNull(page().getLastLoadDataWithBaseURL());
    client().onReceivedError(web(), request(MainActivity.BASE + "/app/inbox", true), error());
    assertTrue(page().getLastLoadDataWithBaseURL().data.contains("JalberenAndroid.retry()"));
    activity.onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    bridge("retry");
    assertEquals(MainActivity.HOME, page().getLastLoadedUrl());
  }

  @Test
  public void backAsksThePageFirstThenStepsBackOrGoesHome() {
    // Back first runs window.jalberenBack() in the page; true means the page handled it, and false
    // at HOME moves the task to the back.
    activity.onBackPressed();
    assertTrue(js().contains("window.jalberenBack()"));
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("true");     // the page closed an overlay
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.onBackPressed();
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadowOf(activity).isTaskMovedToBack());

    // Off the site Back does not wait for the page: it steps back through history, and with no
    // history left it loads HOME.
    page().pushEntryToHistory("https://checkout.stripe.com/a");
    page().pushEntryToHistory("https://checkout.stripe.com/b");
    activity.onBackPressed();
    assertEquals("https://checkout.stripe.com/a", web().getUrl());
    web().clearHistory();
    activity.onBackPressed();
    assertEquals(MainActivity.HOME, web().getUrl());
  }

  @Test
  public void barsFollowThePageAndARendererLossBringsAFreshPage() throws Exception {
    // An opaque rgb color becomes the root background: 23, 21, 18 gives 0xFF171512. This dark
    // color clears the light-bar appearance to 0. A translucent rgba and a named color are
    // ignored, so the background keeps its value.
    bridge("bars", "rgb(23, 21, 18)");
    assertEquals(0xFF171512, ((ColorDrawable) root().getBackground()).getColor());
    assertEquals(0, activity.getWindow().getInsetsController().getSystemBarsAppearance());
    bridge("bars", "rgba(255, 255, 255, 0.3)");     // translucent: not the page's surface
    bridge("bars", "red");
    assertEquals(0xFF171512, ((ColorDrawable) root().getBackground()).getColor());

    // On renderer loss the client returns true and the lost WebView is destroyed. A single fresh
    // WebView replaces it, loads HOME with the bridge attached, and a file chooser left pending is
    // answered with null.
    WebView lost = web();
    List<Uri[]> got = new ArrayList<>();
    chrome().onShowFileChooser(lost, got::add, chooser(false));
    assertTrue(client().onRenderProcessGone(lost, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    assertNotEquals(lost, web());
    assertTrue(shadowOf(lost).wasDestroyCalled());
    assertEquals(1, root().getChildCount());
    assertEquals(MainActivity.HOME, page().getLastLoadedUrl());
    assertNotNull(page().getJavascriptInterface("JalberenAndroid"));
    assertEquals(1, got.size());
    assertNull(got.get(0));
  }

  /**
   * A host-lookup failure, the error a phone without a connection gets.
   */
  private static WebResourceError error() {
    return new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "no connection"; }
    };
  }
}
