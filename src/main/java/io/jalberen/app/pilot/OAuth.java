/*
 * Signs a mail account in with OAuth and keeps its access tokens fresh. signIn picks endpoints
 * from the provider table and builds a PKCE authorization URL, which it opens in a Custom Tab. It
 * then waits on a queue fed by answer threads that serve a ServerSocket bound to the loopback
 * address. The first callback path carrying a code or error is parsed by query, checked against a
 * random state, and traded through post for a refresh token and the granted scopes. accessToken
 * later trades that refresh token for an access token, caches it in CACHE, and hands any new
 * refresh token to the caller's consumer.
 */
package io.jalberen.app.pilot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** OAuth sign-in for mail providers: a loopback redirect listened on by a
    ServerSocket on 127.0.0.1, the providers table, the PKCE authorization
    code exchange, and refreshing access tokens with an in-memory cache. */
final class OAuth {
    /**
     * Private constructor: the class holds only static members.
     */
    private OAuth() {
    }

    static final String GOOGLE_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static final String GOOGLE_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    static final String MS_ID = "YOUR_MICROSOFT_CLIENT_ID";
    private static final String MS_AUTH = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    private static final String MS_TOKEN = "https://login.microsoftonline.com/common/oauth2/v2.0/token";

    /**
     * Maps "name:hash-of-refresh-token" to a two-element array: the access token, then its expiry
     * in epoch milliseconds as a decimal string; a ConcurrentHashMap lets concurrent accessToken
     * calls read and write it without locking.
     */
    private static final Map<String, String[]> CACHE = new ConcurrentHashMap<>();

    /**
     * Endpoints, scope and client credentials of one provider; loopback is the host name written
     * into the redirect URI, while the socket itself always binds 127.0.0.1.
     */
    private static final class Provider {
        final String auth;
        final String token;
        final String scope;
        final String loopback;
        final String id;
        final String secret;

        Provider(String auth, String token, String scope, String loopback, String id, String secret) {
            this.auth = auth;
            this.token = token;
            this.scope = scope;
            this.loopback = loopback;
            this.id = id;
            this.secret = secret;
        }
    }

    /** Google, Microsoft (IMAP/SMTP) and Microsoft Graph. */
    private static Provider provider(String name) throws Exception {
        // Builds a new Provider on each call; the two Microsoft entries carry an empty secret, so
        // signIn and accessToken leave client_secret out of their forms.
        return switch (name) {
            case "google" -> new Provider("https://accounts.google.com/o/oauth2/v2/auth",
                    "https://oauth2.googleapis.com/token", "https://mail.google.com/",
                    "127.0.0.1", GOOGLE_ID, GOOGLE_SECRET);
            case "microsoft" ->
                    new Provider(MS_AUTH, MS_TOKEN,
                            "offline_access https://outlook.office.com/IMAP.AccessAsUser.All"
                                    + " https://outlook.office.com/SMTP.Send",
                            "localhost", MS_ID, "");
            case "graph" ->
                    new Provider(MS_AUTH, MS_TOKEN,
                            "offline_access User.Read Mail.ReadWrite Mail.Send",
                            "localhost", MS_ID, "");
            // An unknown name throws here, which ready turns into false and signIn or accessToken
            // pass on to their caller.
            default -> throw new Exception("There's no sign-in for " + name + ".");
        };
    }

    static boolean ready(String name) {
        try {
            // A provider counts as ready only when its client id is non-empty.
            return !provider(name).id.isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /** The link an organization's admin opens to grant consent to this app
        for the whole organization. */
    static String adminLink() {
        // Only the client id is URL-encoded into the query; no redirect or scope is sent.
        return "https://login.microsoftonline.com/organizations/adminconsent?client_id="
                + Net.enc(MS_ID);
    }

    /** The refresh token and granted scopes from a sign-in. */
    static final class Tokens {
        /**
         * Starts empty, but signIn throws rather than return Tokens whose refresh is still empty.
         */
        String refresh = "";
        final List<String> scopes = new ArrayList<>();

        /**
         * Serialized as {"refresh": "...", "scopes": [...]}.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("refresh", refresh).put("scopes", new JSONArray(scopes));
        }
    }

    /** Opens a Custom Tab on the provider's authorization page, listens on a
        loopback port until the provider redirects back, and exchanges the
        code at the token endpoint (PKCE S256). */
    static Tokens signIn(Context context, String name, String hint) throws Exception {
        Provider provider = provider(name);
        // 32 random bytes give 43 base64url characters; only the verifier's SHA-256 goes into the
        // URL, and the verifier itself is sent only in the token exchange, while state is compared
        // with the callback.
        String verifier = random();
        String state = random();
        // Paths of callback requests, taken by the waiting sign-in.
        BlockingQueue<String> delivered = new LinkedBlockingQueue<>();
        // Binding the IPv4 loopback keeps the port off the phone's network interfaces even though
        // Microsoft's redirect names localhost.
        InetAddress loopback = InetAddress.getByName("127.0.0.1"); // never 0.0.0.0
        // Port 0 lets the system choose a free port; when try-with-resources closes the listener
        // at return or throw, accept fails and the acceptor thread ends.
        try (ServerSocket listener = new ServerSocket(0, 8, loopback)) {
            String redirect = "http://" + provider.loopback + ":" + listener.getLocalPort() + "/";
            // Each connection gets its own thread, so one slow client cannot hold up later accepts
            // such as the real callback.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = listener.accept();
                        new Thread(() -> answer(context, client, delivered)).start();
                    }
                } catch (IOException ignored) {
                    // the listener is closed: sign-in done or failed
                }
            }, "mail-sign-in");
            // A daemon thread cannot keep the process alive if the listener is somehow never
            // closed.
            acceptor.setDaemon(true);
            acceptor.start();

            // The challenge is base64url(SHA-256(verifier)), which is what
            // code_challenge_method=S256 declares.
            StringBuilder auth = new StringBuilder(provider.auth)
                    .append("?response_type=code&client_id=").append(Net.enc(provider.id))
                    .append("&redirect_uri=").append(Net.enc(redirect))
                    .append("&scope=").append(Net.enc(provider.scope))
                    .append("&code_challenge=").append(Net.enc(b64url(
                            MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(MailText.UTF8)))))
                    .append("&code_challenge_method=S256&state=").append(Net.enc(state));
            if (!hint.isEmpty()) {
                auth.append("&login_hint=").append(Net.enc(hint));
            }
            if (name.equals("google")) {
                // offline+consent so Google hands out a refresh token.
                auth.append("&access_type=offline&prompt=consent");
            }

            // open returns as soon as the tab launches; the poll below bounds the user's whole
            // interaction.
            open(context, auth.toString());
            // Only the first matching callback is taken; any later one stays in the queue, which
            // is dropped when signIn returns.
            String path = delivered.poll(180, TimeUnit.SECONDS);
            if (path == null) {
                throw new Exception("The sign-in did not finish within three minutes.");
            }
            Map<String, String> query = query(path);
            // The error check comes before the state check, so a cancel reports the provider's
            // error code.
            if (query.containsKey("error")) {
                throw new Exception("The sign-in was cancelled ("
                        + query.get("error") + ").");
            }
            // A missing state makes get return null and equals false, so it fails here too.
            if (!state.equals(query.get("state"))) {
                throw new Exception("The sign-in reply did not match the request.");
            }
            if (query.get("code") == null) {
                throw new Exception("No code came back from the sign-in.");
            }
            // Alternating name and value, in order, later turned into an array for Net.form.
            List<String> form = new ArrayList<>(List.of("grant_type", "authorization_code",
                    "code", query.get("code"), "redirect_uri", redirect,
                    "client_id", provider.id, "code_verifier", verifier));
            if (!provider.secret.isEmpty()) {
                form.add("client_secret");
                form.add(provider.secret);
            }
            // post throws if the answer holds an "error" field.
            JSONObject tokens = post(provider.token, form);
            Tokens kept = new Tokens();
            // Google sends refresh_token only with the offline and consent parameters added above;
            // without one the sign-in is useless, so it fails.
            kept.refresh = tokens.optString("refresh_token", "");
            if (kept.refresh.isEmpty()) {
                throw new Exception("The provider gave no refresh token. "
                        + "Remove Jalberen from the account's connected apps and try again.");
            }
            // Uses the granted scope from the answer, or the requested one if absent;
            // "offline_access User.Read" splits into two entries, and an empty piece from leading
            // whitespace is skipped.
            for (String scope : tokens.optString("scope", provider.scope).split("\\s+")) {
                if (!scope.isEmpty()) {
                    kept.scopes.add(scope);
                }
            }
            return kept;
        }
    }

    /** Answer the provider's GET and hand its path to the waiter: a 302
        into the app's own package through an intent:// link, so the
        Custom Tab hands back to Jalberen. */
    private static void answer(Context context, Socket client, BlockingQueue<String> delivered) {
        try (client) {
            // A 30-second read timeout makes a silent client throw SocketTimeoutException, an
            // IOException caught below, instead of holding the thread.
            client.setSoTimeout(30_000);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), MailText.UTF8));
            // Only the request line matters; the header loop reads up to the blank line or end of
            // stream before any reply is written.
            String request = reader.readLine(); // GET <path> HTTP/1.1
            String line;
            do {
                line = reader.readLine();       // drain the headers
            } while (line != null && !line.isEmpty());
            // "GET /?code=abc&state=xyz HTTP/1.1" splits into three parts with path
            // "/?code=abc&state=xyz"; a connection closed before any line gives path "", which
            // matches nothing.
            String[] parts = (request == null ? new String[0] : request.split(" "));
            String path = parts.length > 1 ? parts[1] : "";
            // Only the callback counts: favicon or probe hits must not consume the answer.
            boolean matched = path.contains("code=") || path.contains("error=");
            if (matched) {
                // offer on an unbounded LinkedBlockingQueue does not fail, so a matched path
                // always reaches the waiter.
                delivered.offer(path);
            }
            String status;
            String body = "<html><body style=\"font-family:sans-serif;padding:40px\">"
                    + (matched ? "Done. Go back to Jalberen." : "") + "</body></html>";
            if (matched) {
                // A matched callback gets a 302 to an Android intent URI naming this package and
                // the jalberen scheme; anything else gets 404 with an empty body.
                status = "HTTP/1.1 302 Found\r\nLocation: intent://signed-in#Intent;scheme="
                        + "jalberen;package=" + context.getPackageName() + ";end\r\n";
            } else {
                status = "HTTP/1.1 404 Not Found\r\n";
            }
            byte[] bytes = body.getBytes(MailText.UTF8);
            OutputStream out = client.getOutputStream();
            // Content-Length counts the UTF-8 bytes, not characters; Connection: close matches the
            // socket being closed after this one reply.
            out.write((status + "Content-Type: text/html; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\n"
                    + "Cache-Control: no-store\r\nConnection: close\r\n\r\n")
                    .getBytes(MailText.UTF8));
            out.write(bytes);
            out.flush();
        } catch (IOException ignored) {
            // a dropped connection just has no answer
        }
    }

    /** Open the authorization URL in a Chrome Custom Tab. */
    private static void open(Context context, String url) throws Exception {
        CustomTabsIntent tabs = new CustomTabsIntent.Builder().setShowTitle(true).build();
        // launchUrl is given the application context, which is not an Activity, so the new task
        // flag is required to start the tab.
        tabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            tabs.launchUrl(context.getApplicationContext(), Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            // With no browser installed, launchUrl throws ActivityNotFoundException, turned here
            // into a readable message.
            throw new Exception("There's no browser on this phone to sign in with.");
        }
    }

    /** A fresh access token for the account's grant, from the memory
        cache when it hasn't expired. A rotated refresh token is handed to
        the saver. */
    static String accessToken(String name, String refresh, boolean force,
                              Consumer<String> rotated) throws Exception {
        if (refresh == null || refresh.isEmpty()) {
            throw new Exception("Not signed in. Open Settings and sign in again.");
        }
        // Keying on a hash keeps the raw refresh token out of the key and gives each grant its own
        // entry; for example "graph:" plus 43 base64url characters.
        String key = name + ":" + b64url(MessageDigest.getInstance("SHA-256")
                .digest(refresh.getBytes(MailText.UTF8)));
        String[] cached = CACHE.get(key);
        // force skips the cache even for an unexpired entry.
        if (!force && cached != null && Long.parseLong(cached[1]) > System.currentTimeMillis()) {
            return cached[0];
        }
        Provider provider = provider(name);
        List<String> form = new ArrayList<>(List.of("grant_type", "refresh_token",
                "refresh_token", refresh, "client_id", provider.id));
        // Every provider but Google gets the scope again on refresh.
        if (!name.equals("google")) {
            form.add("scope");
            form.add(provider.scope);
        }
        if (!provider.secret.isEmpty()) {
            form.add("client_secret");
            form.add(provider.secret);
        }
        JSONObject tokens;
        try {
            tokens = post(provider.token, form);
        } catch (Exception e) {
            // post's message begins with the error code, as in "invalid_grant: ...";
            // String.valueOf guards a null message.
            if (String.valueOf(e.getMessage()).contains("invalid_grant")) {
                throw new Exception("The sign-in ran out or was taken back. "
                        + "Open Settings and sign in again.");
            }
            throw e;
        }
        String access = tokens.optString("access_token", "");
        if (access.isEmpty()) {
            throw new Exception("The provider gave no access token. "
                    + "Open Settings and sign in again.");
        }
        // Expiry is now plus max(60, expires_in − 60) seconds: 3600 caches for 3540 s, 90 gives
        // 30, raised to 60, and a missing value defaults to 3600.
        CACHE.put(key, new String[] {access, String.valueOf(System.currentTimeMillis()
                + Math.max(60, tokens.optLong("expires_in", 3600) - 60) * 1000)});
        String rotatedRefresh = tokens.optString("refresh_token", "");
        // The consumer runs only for a non-empty token that differs from the one sent, and may be
        // null.
        if (!rotatedRefresh.isEmpty() && !rotatedRefresh.equals(refresh) && rotated != null) {
            rotated.accept(rotatedRefresh);
        }
        return access;
    }

    /** Post a form to a token endpoint and return its JSON answer; an
        "error" in the answer becomes an exception. */
    private static JSONObject post(String url, List<String> form) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "application/json");
        // Net.http is given a 20_000 timeout and the form pairs as one array.
        Net.Reply reply = Net.http("POST", url, headers,
                Net.form(form.toArray(new String[0])), 20_000);
        JSONObject json;
        try {
            // The body is parsed whatever the status; only unparseable text reports the HTTP
            // status.
            json = new JSONObject(reply.body);
        } catch (JSONException e) {
            throw new Exception("The sign-in server's answer couldn't be read "
                    + "(" + reply.status + ").");
        }
        if (json.has("error")) {
            throw new Exception(json.optString("error") + ": "
                    + json.optString("error_description"));
        }
        return json;
    }

    private static Map<String, String> query(String path) {
        Map<String, String> out = new HashMap<>();
        // Only the text after the first '?' is read; a path without one gives an empty map, so
        // code and state count as missing.
        int question = path.indexOf('?');
        if (question < 0) {
            return out;
        }
        for (String pair : path.substring(question + 1).split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pieces without '=' or with an empty name; "a=" maps to "", URLDecoder
            // turns '+' into a space, and a repeated name keeps its last value.
            if (eq > 0) {
                try {
                    out.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception ignored) {
                    // skip the one malformed pair
                }
            }
        }
        return out;
    }

    private static String random() {
        byte[] raw = new byte[32];
        // A new SecureRandom on each call; nothing is shared between calls.
        new SecureRandom().nextBytes(raw);
        return b64url(raw);
    }

    private static String b64url(byte[] raw) {
        // URL_SAFE uses '-' and '_', NO_PADDING drops '=', and NO_WRAP leaves out the line break,
        // so the result fits in URLs and map keys.
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
