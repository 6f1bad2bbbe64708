package io.jalberen.app.pilot;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat tabs for WhatsApp, Slack and Teams.
 *
 * A chat tab is one WebView per account, kept for as long as the app runs.
 * The provider script runs inside it and talks to us through a single
 * javascript interface that stands in for Tauri's invoke.
 *
 * Everything about a WebView happens on the main thread. Everything else
 * happens anywhere.
 */
final class Tabs {

    private static final String TAG = "Jalberen";

    /** How long a freshly made tab is given before a question gives up on it. */
    private static final long LOAD = 30_000L;

    private Tabs() {}

    static boolean isTab(String kind) {
        return "whatsapp".equals(kind) || "slackweb".equals(kind)
                || "teamsweb".equals(kind);
    }

    /** The name a person reads. */
    static String app(String kind) {
        switch (String.valueOf(kind)) {
            case "teamsweb": return "Teams";
            case "slackweb": return "Slack";
            default: return "WhatsApp";
        }
    }

    // --- per provider ---

    /** Where a tab of this provider starts. */
    private static String url(String kind) {
        switch (kind) {
            case "teamsweb": return "https://teams.live.com/";
            case "slackweb": return "https://app.slack.com/";
            default: return "https://web.whatsapp.com/";
        }
    }

    private static String providerScript(String kind) {
        switch (kind) {
            case "teamsweb": return "tabs/teams.js";
            case "slackweb": return "tabs/slack.js";
            default: return "tabs/wa.js";
        }
    }

    /** The provider's own hosts. */
    private static boolean home(String kind, String host) {
        switch (kind) {
            case "whatsapp": return host.equals("web.whatsapp.com");
            case "slackweb": return under(host, "slack.com");
            default:
                return under(host, "teams.live.com")
                        || under(host, "teams.microsoft.com")
                        || under(host, "teams.cloud.microsoft");
        }
    }

    /** Where the script must run: the provider's home and, for Teams, its
     * sign-in hosts. */
    private static boolean scripted(String kind, String host) {
        // && binds tighter than ||. So this is home, or Teams on a live.com or microsoftonline.com
        // host.
        return home(kind, host) || "teamsweb".equals(kind)
                && (under(host, "live.com") || under(host, "microsoftonline.com"));
    }

    private static boolean under(String host, String domain) {
        // The leading dot keeps "notslack.com" from matching "slack.com". "a.slack.com" and
        // "slack.com" itself do match.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /** Every site an account of this provider logs into. The wipe follows
     * this. */
    private static String[] sites(String kind) {
        switch (kind) {
            case "whatsapp":
                return new String[] { "whatsapp.com" };
            case "slackweb":
                return new String[] { "slack.com" };
            default:
                return new String[] { "live.com", "microsoftonline.com",
                        "microsoft.com", "skype.com" };
        }
    }

    /** The hosts a sign-in leaves cookies on. Cookies are set per host in
     * Android's jar, so forgetting means knowing them. */
    private static String[] hosts(String kind) {
        switch (kind) {
            case "whatsapp":
                return new String[] { "web.whatsapp.com", "www.whatsapp.com" };
            case "slackweb":
                return new String[] { "app.slack.com", "slack.com" };
            default:
                return new String[] { "teams.live.com", "login.live.com",
                        "account.live.com", "login.microsoftonline.com",
                        "teams.microsoft.com" };
        }
    }

    /** What a state sounds like on a card. */
    static String why(String kind, String state) {
        // A null or unknown state reads as still loading.
        switch (String.valueOf(state)) {
            case "loading":
                return app(kind) + " is still loading.";
            case "qr":
                if ("whatsapp".equals(kind)) {
                    return "Not linked yet. Open WhatsApp from Settings and log in with your phone number.";
                }
                if ("slackweb".equals(kind)) {
                    return "Not signed in yet. Open Slack from Settings and sign in to your workspace.";
                }
                return "Not signed in yet. Open Teams from Settings and sign in with your Microsoft account.";
            case "changed":
                return ("whatsapp".equals(kind) ? "WhatsApp Web" : app(kind))
                        + " changed, and Jalberen can't read its chats any more.";
            default:
                return app(kind) + " is still loading.";
        }
    }

    // --- the tabs ---

    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());

    /** Open tabs by account id. */
    private static final Map<String, Tab> OPEN = new ConcurrentHashMap<>();
    /** Deleted accounts: a tab about to open for one of these must not. */
    private static final Set<String> GONE = ConcurrentHashMap.newKeySet();
    /** Questions in flight, for the bridge interface to answer. */
    private static final Map<Long, Waiting> WAITING = new ConcurrentHashMap<>();

    /**
     * Starts at 1 because optLong("req") gives 0 when the field is missing, and 0 then matches no
     * question.
     */
    private static final AtomicLong NEXT = new AtomicLong(1);

    private static final class Waiting {
        final String id;
        final CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        Waiting(String id) { this.id = id; }
    }

    static final class Tab {
        final String id;
        final String kind;
        final String script;
        final Context app;
        final MutableContextWrapper ctx;
        final WebView web;

        /** Written from the bridge thread, read from others. */
        volatile String state = "";
        volatile boolean dead;
        /** The activity currently showing it. */
        Activity shownIn;
        /** Run on the main thread when the state changes. */
        volatile Runnable watcher;
        /** When the tab was made. */
        final long born = SystemClock.uptimeMillis();

        Tab(String id, String kind, String script, Context app,
                MutableContextWrapper ctx, WebView web) {
            this.id = id;
            this.kind = kind;
            this.script = script;
            this.app = app;
            this.ctx = ctx;
            this.web = web;
        }
    }

    /** A desktop user agent carrying the device's Chrome version. */
    private static String desktop(Context c) {
        Matcher m = CHROME.matcher(WebSettings.getDefaultUserAgent(c));
        String major = m.find() ? m.group(1) : "128";
        return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36"
                + " (KHTML, like Gecko) Chrome/" + major + ".0.0.0 Safari/537.36";
    }

    private static final Pattern CHROME =
            Pattern.compile("Chrome/(\\d+)");

    private static String script(Context c, String kind, String id) throws IOException {
        String shim = "window.__TAURI_INTERNALS__ = window.__TAURI_INTERNALS__ || "
                + "{ invoke: function (cmd, args) { if (cmd === 'plugin:event|emit' && window.JalberenTab) "
                + "window.JalberenTab.emit(String(args.event), JSON.stringify(args.payload)); return Promise.resolve(null); } };";
        // The whole script sits behind the window.__jalberen guard, so injecting it on both page
        // start and page finish runs it once per page. The shim only passes event emits on to the
        // bridge. Every other invoke resolves to null.
        return "if (!window.__jalberen) {\n" + shim + "\n"
                + asset(c, "tabs/phone.js").replace("\"__KIND__\"", JSONObject.quote(kind)) + "\n"
                + asset(c, providerScript(kind)).replace("\"__ACCOUNT__\"", JSONObject.quote(id)) + "\n}";
    }

    private static final Map<String, String> SCRIPTS = new ConcurrentHashMap<>();

    /**
     * The raw assets are cached by file name, before any placeholder is filled in. Two threads may
     * both read the same file, and they get the same text.
     */
    private static String asset(Context c, String name) throws IOException {
        String s = SCRIPTS.get(name);
        if (s == null) {
            s = read(c, name);
            SCRIPTS.put(name, s);
        }
        return s;
    }

    /**
     * The tab for an account, making it the first time. Main thread.
     */
    static Tab open(Context c, Account a) throws IOException {
        Tab t = OPEN.get(a.id);
        if (t != null) {
            return t;
        }
        if (GONE.contains(a.id)) {
            throw new IllegalStateException("This account was removed.");
        }
        // The WebView holds the application context through a wrapper. show() can point it at an
        // activity and hide() points it back, so no closed activity stays referenced.
        Context app = c.getApplicationContext();
        MutableContextWrapper ctx = new MutableContextWrapper(app);
        WebView web = new WebView(ctx);
        Tab tab = new Tab(a.id, a.kind, script(app, a.kind, a.id), app, ctx, web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUserAgentString(desktop(app));
        // Lay the page out as a desktop browser would.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        web.addJavascriptInterface(new Bridge(tab), "JalberenTab");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new Client(tab));

        // Give it the screen's size before it is ever attached to a window.
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // A WebView not yet attached to a window has no size. This gives the page the screen's
        // size to lay out against while it loads in the background.
        web.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels,
                        View.MeasureSpec.EXACTLY));
        web.layout(0, 0, dm.widthPixels, dm.heightPixels);

        OPEN.put(a.id, tab);
        web.loadUrl(url(a.kind));
        Log.i(TAG, "tab " + a.id + " (" + a.kind + ") opened");
        return tab;
    }

    static Tab get(String accountId) {
        return accountId == null ? null : OPEN.get(accountId);
    }

    private static final class Client extends WebViewClient {
        private final Tab tab;
        Client(Tab tab) { this.tab = tab; }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A URL with no scheme gives "null", which is not in the list, so it is blocked.
            // Returning true stops the WebView from loading it.
            String scheme = String.valueOf(request.getUrl().getScheme()).toLowerCase();
            // Web and the in-page schemes load. Any other scheme does not.
            return !(scheme.equals("http") || scheme.equals("https")
                    || scheme.equals("about") || scheme.equals("data")
                    || scheme.equals("blob") || scheme.equals("javascript"));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Started, because a page may never finish.
            inject(tab, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Again. The script guards itself against running twice.
            inject(tab, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.w(TAG, "tab " + tab.id + ": the WebView process went away");
            drop(tab);
            // Returning true says the crash was handled. The dead WebView has to be destroyed,
            // which drop() does.
            return true;
        }
    }

    /**
     * Run the provider script, but only on the hosts it belongs to.
     */
    private static void inject(Tab tab, String url) {
        // URLs without a host, such as about:blank, are never scripted.
        String host = url == null ? null : Uri.parse(url).getHost();
        if (tab.dead || host == null
                || !scripted(tab.kind, host.toLowerCase())) {
            return;
        }
        tab.web.evaluateJavascript(tab.script, null);
    }

    /**
     * What the script said. Anything about another account is ignored.
     */
    private static final class Bridge {
        private final Tab tab;
        Bridge(Tab tab) { this.tab = tab; }

        @JavascriptInterface
        public void emit(String event, String payload) {
            JSONObject body;
            try {
                // A null payload becomes "", which fails to parse and is dropped like any other
                // bad JSON.
                body = new JSONObject(payload == null ? "" : payload);
            } catch (JSONException e) {
                return;
            }
            // The page names its account in every message. One that names any other account is
            // dropped.
            if (!tab.id.equals(body.optString("account"))) {
                return;
            }
            if ("chat-reply".equals(event)) {
                // The answer must come from the tab that was asked. A reply through another tab's
                // bridge with the same req does not complete it.
                Waiting waiting = WAITING.get(body.optLong("req"));
                if (waiting != null && waiting.id.equals(tab.id)) {
                    waiting.answer.complete(body);
                }
            } else if ("chat-state".equals(event)) {
                saw(tab, body.optString("state"));
            }
        }
    }

    /**
     * A change of state goes to the account's card, to the "chat" event and
     * to the watcher.
     */
    static void saw(String id, String state) {
        Tab tab = OPEN.get(id);
        if (tab != null) {
            saw(tab, state);
        }
    }

    private static void saw(Tab tab, String state) {
        // The compare and the write happen together, so two bridge calls reporting the same new
        // state pass only once. Empty and repeated states never reach the card, the event or the
        // watcher.
        synchronized (tab) {
            if (tab.dead || state == null || state.isEmpty() || state.equals(tab.state)) {
                return;
            }
            tab.state = state;
        }
        Log.i(TAG, "chat " + tab.id + ": " + state);
        // The card, kept fresh. "loading" never lands in it.
        Account here = Accounts.get(tab.app, tab.id);
        if (here != null) {
            // "ready" stamps checked with the current time in seconds and clears the message.
            // Other states keep the old checked time and store why() text.
            if (state.equals("ready")) {
                // Checked now, with nothing wrong.
                Accounts.setState(tab.app, here.id,
                        System.currentTimeMillis() / 1000,
                        "", here.unread);
            } else if (!state.equals("loading")) {
                Accounts.setState(tab.app, here.id, here.checked,
                        why(tab.kind, state), here.unread);
            }
        }
        try {
            Events.emit("chat", new JSONObject()
                    .put("account", tab.id)
                    .put("state", state));
        } catch (JSONException e) {
        }
        Runnable w = tab.watcher;
        if (w != null) {
            // saw() runs on the bridge thread. The watcher is meant for the main thread, so it is
            // posted there.
            MAIN.post(w);
        }
    }

    // --- asking ---

    /**
     * Ask the provider script a question and wait for its answer, off the main
     * thread.
     */
    static Object call(Context c, Account a, String function, int deadline) throws Exception {
        // ask() waits on JavaScript that only the main thread can run. Called from the main
        // thread, every eval would time out instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Tabs.call on the main thread");
        }
        Tab tab = onMain(() -> open(c, a));
        return ask(tab, function, deadline);
    }

    private static Object ask(Tab tab, String function, int deadline) throws Exception {
        long req = NEXT.getAndIncrement();
        Waiting waiting = new Waiting(tab.id);
        WAITING.put(req, waiting);
        try {
            // The script may not be in the page yet: polled for until it is.
            // A question runs in the page at most once, however often polled.
            String probe = "(function () {"
                    + " if (!window.__jalberen) return 'missing';"
                    + " var asked = window.__jalberenAsked = window.__jalberenAsked || {};"
                    + " if (!asked[" + req + "]) {"
                    + " asked[" + req + "] = 1;"
                    + " window.__jalberen.run(" + req + ", function () { return " + function + "; });"
                    + " }"
                    + " return 'asked'; })()";

            // The deadline counts from now, but a tab younger than LOAD seconds gets until LOAD is
            // over. For example, with a 5 s deadline on a tab made 2 s ago, the loop runs until
            // born + 30 s, which is 28 s from now, not 5 s.
            long until = Math.max(SystemClock.uptimeMillis() + deadline * 1000L,
                    tab.born + LOAD);
            while (!tab.dead) {
                String asked = eval(tab, probe);
                // evaluateJavascript hands back the result as JSON, so the string asked arrives
                // with its quotes. The same goes for "missing" below.
                if ("\"asked\"".equals(asked)) {
                    JSONObject answer;
                    try {
                        // Once asked, the answer itself gets deadline seconds more. A
                        // TimeoutException here is caught below and becomes late().
                        answer = waiting.answer.get(deadline, TimeUnit.SECONDS);
                    } catch (ExecutionException e) {
                        // drop() fails waiters with closed(), so the cause is normally an
                        // Exception already.
                        throw e.getCause() instanceof Exception
                                ? (Exception) e.getCause() : closed(tab);
                    }
                    // A missing "data" becomes JSONObject.NULL. A failed answer carries its
                    // message in "data".
                    Object data = answer.has("data")
                            ? answer.opt("data") : JSONObject.NULL;
                    if (!answer.optBoolean("ok")) {
                        throw new Exception(
                                data instanceof String ? (String) data : String.valueOf(data));
                    }
                    return data;
                }
                if (SystemClock.uptimeMillis() >= until) {
                    throw late(tab);
                }
                // Any result other than "asked" or "missing" falls through to the sleep. That
                // covers "null" from a dead tab or a slow eval.
                if ("\"missing\"".equals(asked)) {
                    onMain(() -> {
                        if (!tab.dead) {
                            // The page may have moved on since the last load, so inject again on
                            // its current URL. inject() still checks the host.
                            inject(tab, tab.web.getUrl());
                        }
                        return null;
                    });
                }
                Thread.sleep(500);
            }
            throw closed(tab);
        } catch (TimeoutException e) {
            throw late(tab);
        } finally {
            // Always unregistered, so a reply that turns up late finds no entry and is dropped.
            WAITING.remove(req);
        }
    }

    private static String eval(Tab tab, String js) throws Exception {
        CompletableFuture<String> value = new CompletableFuture<>();
        MAIN.post(() -> {
            if (tab.dead) {
                // A dead tab answers "null" straight away. A 5 s timeout also gives "null", and
                // ask() treats that as "try again".
                value.complete("null");
                return;
            }
            tab.web.evaluateJavascript(js, value::complete);
        });
        try {
            String raw = value.get(5, TimeUnit.SECONDS);
            return raw == null ? "null" : raw;
        } catch (TimeoutException e) {
            return "null";
        }
    }

    private static Exception late(Tab tab) {
        return new Exception(app(tab.kind) + " did not answer. Open it from Settings and check it's signed in.");
    }

    private static Exception closed(Tab tab) {
        return new Exception(app(tab.kind) + " was closed. Open it from Settings.");
    }

    static <T> T onMain(Callable<T> job) throws Exception {
        // On the main thread the job runs directly. Posting it and then waiting would block the
        // very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return job.call();
        }
        CompletableFuture<T> value = new CompletableFuture<>();
        MAIN.post(() -> {
            try {
                value.complete(job.call());
            } catch (Throwable t) {
                value.completeExceptionally(t);
            }
        });
        try {
            // After 15 s a TimeoutException reaches the caller. ask() turns that into late().
            return value.get(15, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new Exception(String.valueOf(cause));
        }
    }

    /**
     * Put the WebView on screen, inside the given activity. Main thread.
     */
    static void show(Tab tab, Activity host, ViewGroup into) {
        // A tab is shown in one activity at a time. The earlier one is finished, and the view
        // leaves its old parent before it is added here.
        if (tab.shownIn != null && tab.shownIn != host) {
            tab.shownIn.finish();
        }
        if (tab.web.getParent() instanceof ViewGroup) {
            ((ViewGroup) tab.web.getParent()).removeView(tab.web);
        }
        tab.ctx.setBaseContext(host);
        tab.shownIn = host;
        into.addView(tab.web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Take the WebView back from the activity that is closing. The page keeps
     * running and the session with it. Main thread.
     */
    static void hide(Tab tab, Activity host) {
        // An activity that closes after the tab moved elsewhere takes nothing back.
        if (tab.shownIn != host) {
            return;
        }
        tab.shownIn = null;
        tab.watcher = null;
        if (tab.dead) {
            return;
        }
        if (tab.web.getParent() instanceof ViewGroup) {
            ((ViewGroup) tab.web.getParent()).removeView(tab.web);
        }
        // Back to the application context, so the closing activity is not held.
        tab.ctx.setBaseContext(tab.app);
        // A page left somewhere else goes back home.
        if (!atHome(tab)) {
            tab.web.loadUrl(url(tab.kind));
        }
    }

    /** Whether the page is on one of the provider's own hosts. */
    static boolean atHome(Tab tab) {
        String url = tab.web.getUrl();
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && home(tab.kind, host.toLowerCase());
    }

    /** Destroys a tab, failing the questions waiting on it. */
    private static void drop(Tab tab) {
        tab.dead = true;
        // This removes the entry only if it is still this tab, so a newer tab under the same id
        // stays open.
        OPEN.remove(tab.id, tab);
        tab.watcher = null;
        if (tab.shownIn != null) {
            tab.shownIn.finish();
            tab.shownIn = null;
        }
        if (tab.web.getParent() instanceof ViewGroup) {
            ((ViewGroup) tab.web.getParent()).removeView(tab.web);
        }
        tab.ctx.setBaseContext(tab.app);
        tab.web.destroy();
        // A question in flight hears of it now rather than at its deadline.
        for (Waiting w : WAITING.values()) {
            if (w.id.equals(tab.id)) {
                w.answer.completeExceptionally(closed(tab));
            }
        }
    }

    /**
     * A removed account takes its sign-in with it: its tab, and the
     * provider's cookies and DOM storage.
     */
    static void forget(String id, String kind) throws Exception {
        // Marked first, so no open() can make a new tab while the removal runs.
        GONE.add(id);
        Tab tab = OPEN.get(id);
        if (tab != null && !tab.dead) {
            // The tab signs itself out first. Best effort: a broken page must
            // not hold up the removal.
            try {
                // Like call(), this blocks on the main thread's evals, so forget() belongs off the
                // main thread. Each ask still gets the LOAD allowance on a young tab.
                ask(tab, "window.__jalberen.logout()", 5);
            } catch (Exception ignored) {
            }
            // And its storage.
            try {
                ask(tab, WIPE, 3);
            } catch (Exception ignored) {
            }
        }

        onMain(() -> {
            // Looked up again on the main thread, since the tab may have been dropped meanwhile.
            Tab t = OPEN.get(id);
            if (t != null) {
                drop(t);
            }
            clear(kind);
            return null;
        });
        Log.i(TAG, "tab " + id + " forgotten");
    }

    /** Empties the page's local, session and IndexedDB storage, best effort. */
    private static final String WIPE = "(async function () { try {"
            + " localStorage.clear(); sessionStorage.clear(); } catch (e) { }"
            + " try { var dbs = indexedDB.databases ? await indexedDB.databases() : [];"
            + " for (var d of dbs) indexedDB.deleteDatabase(d.name); } catch (e) { } return true; })()";

    /** Cookies and DOM storage of every site of the provider.
     *
     * Cookies are expired per host, because Android's cookie manager takes a
     * URL rather than a domain; once plain and once with Domain= for each of
     * the provider's sites. */
    private static void clear(String kind) {
        String[] sites = sites(kind);
        CookieManager cm = CookieManager.getInstance();
        for (String host : hosts(kind)) {
            String url = "https://" + host + "/";
            String cookies = cm.getCookie(url);
            if (cookies == null) {
                continue;
            }
            for (String pair : cookies.split(";")) {
                // For example, "a=1; b=2" gives the names "a" and "b".
                String name = pair.split("=", 2)[0].trim();
                if (name.isEmpty()) {
                    continue;
                }
                // Max-Age=0 expires the cookie at once. A cookie set with a Domain is only matched
                // by a write with the same Domain, so each matching site is expired a second time.
                // For example, login.live.com also gets Domain=.live.com.
                String expire = name + "=; Max-Age=0; Path=/; Secure";
                cm.setCookie(url, expire);
                for (String site : sites) {
                    if (under(host, site)) {
                        cm.setCookie(url, expire + "; Domain=." + site);
                    }
                }
            }
        }
        // Writes the expired cookies to disk.
        cm.flush();
        // Every DOM storage origin belonging to the provider goes.
        WebStorage.getInstance().getOrigins(origins -> {
            if (origins == null) {
                return;
            }
            for (Object key : origins.keySet()) {
                String host = Uri.parse(String.valueOf(key)).getHost();
                if (host == null) {
                    continue;
                }
                for (String site : sites) {
                    if (under(host.toLowerCase(), site)) {
                        WebStorage.getInstance().deleteOrigin(String.valueOf(key));
                        break;
                    }
                }
            }
        });
    }

    private static String read(Context c, String name) throws IOException {
        try (InputStream in = c.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read() gives -1 at the end of the stream. With a non-empty buffer it never gives 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
