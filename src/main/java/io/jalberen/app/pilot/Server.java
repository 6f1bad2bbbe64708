package io.jalberen.app.pilot;

import android.content.Context;
import android.webkit.CookieManager;

import io.jalberen.app.BuildConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's server: the signed-in profile, the people and kept facts, the model and the web
 * search. Every call carries the user's session with the server, which the site's pages
 * leave in the WebView's cookies. Profile, people and facts are read for every message, so
 * they come from a local copy that refresh renews.
 */
final class Server {
    private Server() {}

    private static final String FILE = "server.json";
    /** How old the local copy may grow before a refresh that isn't forced fetches it again. */
    private static final long FRESH = 5 * 60;

    static final String BUSY = "All the requests this plan runs at once are running. Try again in a moment.";
    static final String DOWN = "The Jalberen server is not answering. Check your connection and try again.";

    /** What the model answered: its text ("" when there is none) and the tools it calls. */
    static final class Reply {
        final String text;
        /** Each call with its id, name and args object. */
        final List<JSONObject> calls;

        Reply(String text, List<JSONObject> calls) {
            this.text = text;
            this.calls = calls;
        }
    }

    // ---------------------------------------------------------------- the local copy

    static JSONObject profile(Context c) {
        return Store.obj(Store.read(c, FILE), "profile");
    }

    static List<JSONObject> people(Context c) {
        return Store.list(Store.arr(Store.read(c, FILE), "people"));
    }

    static List<JSONObject> facts(Context c) {
        return Store.list(Store.arr(Store.read(c, FILE), "facts"));
    }

    // Renews the local copy, at most every few minutes unless forced, then switches the
    // Autopilot off if the plan doesn't carry it. A failure keeps the old copy.
    static void refresh(Context c, boolean force) {
        if (!force && Store.now() - Store.read(c, FILE).optLong("at") < FRESH) return;
        try {
            JSONObject p = call("GET", "/api/app/profile", null);
            JSONArray people = Store.arr(call("GET", "/api/app/people", null), "people");
            JSONArray facts = Store.arr(call("GET", "/api/app/facts", null), "facts");
            synchronized (Store.LOCK) {
                Store.write(c, FILE, Store.o("at", Store.now(), "profile", p, "people", people, "facts", facts));
            }
        } catch (Exception e) {
            Store.log("server refresh: " + e.getMessage());
            return;
        }
        Pilot.gate(c);
    }

    // The plan as the server has it now, not as the local copy remembers it.
    static String planNow(Context c) throws Exception {
        JSONObject p = call("GET", "/api/app/profile", null);
        synchronized (Store.LOCK) {
            Store.write(c, FILE, Store.put(Store.read(c, FILE), "profile", p));
        }
        return Store.str(p, "plan");
    }

    // Keeps a fact; the answer has id, text, about and new (false when it was kept already).
    static JSONObject remember(Context c, String text, String about, String source) throws Exception {
        JSONObject fact = call("POST", "/api/app/facts", Store.o("text", text, "about", about, "source", source));
        if (fact.optBoolean("new")) {
            synchronized (Store.LOCK) {
                JSONObject copy = Store.read(c, FILE);
                Store.put(copy, "facts", Store.arr(copy, "facts").put(
                        Store.o("id", Store.str(fact, "id"), "about", Store.str(fact, "about"), "text", Store.str(fact, "text"))));
                Store.write(c, FILE, copy);
            }
        }
        return fact;
    }

    // Takes a kept fact back.
    static void forget(Context c, String id) throws Exception {
        call("DELETE", "/api/app/facts/" + Net.enc(id), null);
        synchronized (Store.LOCK) {
            JSONObject copy = Store.read(c, FILE);
            JSONArray kept = new JSONArray();
            for (JSONObject f : Store.list(Store.arr(copy, "facts")))
                if (!f.optString("id").equals(id)) kept.put(f);
            Store.write(c, FILE, Store.put(copy, "facts", kept));
        }
    }

    // ---------------------------------------------------------------- the model and the web

    // One turn of the model; tools may be null.
    static Reply chat(JSONArray messages, JSONArray tools, int maxTokens, double temperature) throws Exception {
        JSONObject out = call("POST", "/api/app/chat", Store.o("messages", messages, "tools", tools,
                "max_tokens", maxTokens, "temperature", temperature));
        return new Reply(Store.str(out, "text"), Store.list(Store.arr(out, "calls")));
    }

    // Results for the model to read; a failure comes back as {"error": ...}.
    static JSONObject webSearch(String query) {
        try {
            return call("POST", "/api/app/search", Store.o("query", query));
        } catch (Exception e) {
            return Store.o("error", e.getMessage());
        }
    }

    // The server's refusals that are no message's fault: busy, not answering, or the plan.
    static boolean isRefusal(String why) {
        return BUSY.equals(why) || DOWN.equals(why) || Pilot.AUTOPILOT_PLANS.equals(why);
    }

    // One request with the session's cookies; the answer's object, or an exception in words.
    private static JSONObject call(String method, String path, JSONObject body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (body != null) headers.put("Content-Type", "application/json");
        String cookie = CookieManager.getInstance().getCookie(BuildConfig.SERVER);
        if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);
        Net.Reply reply;
        try {
            reply = Net.http(method, BuildConfig.SERVER + path, headers, body == null ? null : body.toString(), 60_000);
        } catch (Exception e) {
            Store.log("server " + path + ": " + e.getMessage());
            throw new Exception(DOWN);
        }
        JSONObject out;
        try { out = new JSONObject(reply.body.trim().isEmpty() ? "{}" : reply.body); }
        catch (Exception e) { out = new JSONObject(); }
        if (reply.status == 429) throw new Exception(BUSY);
        if (reply.status >= 500) throw new Exception(DOWN);
        if (reply.status == 401) throw new Exception("Sign in to Jalberen again.");
        if (reply.status >= 400) {
            String why = Store.str(out, "error");
            throw new Exception(why.isEmpty() ? "The Jalberen server said " + reply.status + "." : why);
        }
        return out;
    }
}
