package io.jalberen.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the sign-in services of Google (accounts.google.com, oauth2.googleapis.com)
 * and Microsoft (login.microsoftonline.com): the authorize page answers at once with a redirect
 * carrying a code, and the token endpoint gives tokens for a code (PKCE checked when the code is
 * one it issued) and for a refresh token it issued; any other refresh token gets invalid_grant.
 * Codes and tokens are signed texts, so no state is kept and they outlive a restart.
 */
public final class SignIn {

    /** Each sign-in host and whose codes and tokens it deals in. */
    private static final Map<String, String> ISSUER = Map.of(
            "accounts.google.com", "google", "oauth2.googleapis.com", "google",
            "login.microsoftonline.com", "microsoft");

    private SignIn() {}

    /** Routes the sign-in hosts to this stand-in. */
    public static void register() {
        for (String host : ISSUER.keySet()) Outside.route(host, SignIn::handle);
    }

    private static void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String issuer = ISSUER.get(host.toLowerCase());
        String path = x.getRequestURI().getPath();
        if (path.endsWith("/authorize") || path.endsWith("/auth")) authorize(x, issuer);
        else if (path.endsWith("/token") && x.getRequestMethod().equals("POST")) token(x, issuer);
        else Outside.send(x, 404, "text/plain", "not here");
    }

    /** The signed-in person agrees at once: back to redirect_uri with a code and the state. */
    private static void authorize(HttpExchange x, String issuer) throws IOException {
        Map<String, String> q = params(x.getRequestURI().getRawQuery());
        String redirect = q.getOrDefault("redirect_uri", "");
        if (redirect.isEmpty()) {
            Outside.send(x, 400, "text/plain", "redirect_uri is missing");
            return;
        }
        String code = sign("code", issuer, q.getOrDefault("code_challenge", ""), redirect,
                q.getOrDefault("scope", ""));
        x.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                + "code=" + enc(code) + "&state=" + enc(q.getOrDefault("state", "")));
        Outside.send(x, 302, "text/plain", "");
    }

    private static void token(HttpExchange x, String issuer) throws IOException {
        try {
            grant(x, issuer);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void grant(HttpExchange x, String issuer) throws IOException, JSONException {
        Map<String, String> f = params(Outside.body(x));
        String grant = f.getOrDefault("grant_type", "");
        String scope;
        if (grant.equals("authorization_code")) {
            String code = f.getOrDefault("code", "");
            if (code.isEmpty()) {
                error(x, "invalid_request", "code is missing");
                return;
            }
            String[] issued = open(code, "code");
            // A code from the authorize step must come back with its verifier and redirect_uri;
            // any other code stands for a sign-in done elsewhere.
            if (issued != null && (!issued[1].equals(issuer)
                    || !issued[2].equals(s256(f.getOrDefault("code_verifier", "")))
                    || !issued[3].equals(f.getOrDefault("redirect_uri", "")))) {
                error(x, "invalid_grant", "The code does not match this request.");
                return;
            }
            scope = issued != null ? issued[4] : f.getOrDefault("scope", "");
        } else if (grant.equals("refresh_token")) {
            String[] issued = open(f.getOrDefault("refresh_token", ""), "refresh");
            if (issued == null || !issued[1].equals(issuer)) {
                error(x, "invalid_grant", "The refresh token is not valid.");
                return;
            }
            scope = f.getOrDefault("scope", issued[2]);
        } else {
            error(x, "unsupported_grant_type", grant);
            return;
        }
        JSONObject out = new JSONObject()
                .put("token_type", "Bearer")
                .put("expires_in", 3599)
                .put("access_token", sign("access", issuer,
                        String.valueOf(System.currentTimeMillis() + 3_599_000L), scope));
        // Google keeps its refresh token; Microsoft hands out a new one each time.
        if (grant.equals("authorization_code") || issuer.equals("microsoft"))
            out.put("refresh_token", sign("refresh", issuer, scope, nonce()));
        if (!scope.isEmpty()) out.put("scope", scope);
        Outside.send(x, 200, "application/json", out.toString());
    }

    /** Whether an access token is one this stand-in gave for issuer and has not expired. */
    public static boolean valid(String token, String issuer) {
        String[] t = open(token, "access");
        return t != null && t[1].equals(issuer) && Long.parseLong(t[2]) > System.currentTimeMillis();
    }

    private static void error(HttpExchange x, String error, String description)
            throws IOException, JSONException {
        Outside.send(x, 400, "application/json",
                new JSONObject().put("error", error).put("error_description", description).toString());
    }

    /** kind.base64(fields joined by newlines).signature */
    private static String sign(String kind, String... fields) {
        String body = kind + "\n" + String.join("\n", fields);
        String payload = b64(body.getBytes(StandardCharsets.UTF_8));
        return kind + "." + payload + "." + mac(kind + "." + payload);
    }

    /** The fields of a signed text of that kind (index 0 is the kind), or null. */
    private static String[] open(String text, String kind) {
        String[] parts = text.split("\\.");
        if (parts.length != 3 || !parts[0].equals(kind)
                || !MessageDigest.isEqual(mac(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                        parts[2].getBytes(StandardCharsets.UTF_8))) return null;
        try {
            return new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).split("\n", -1);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String mac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("sign-in stand-in".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return b64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String s256(String verifier) {
        try {
            return b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nonce() {
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        return b64(raw);
    }

    private static String b64(byte[] raw) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** A query string or form body as a map. */
    static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
