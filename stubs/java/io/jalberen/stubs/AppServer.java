/*
 * handle sends each request, chosen by method and path, to one private method, and the kind of
 * value that method returns decides the answer: a String becomes a 400 with that text as its
 * error, null becomes a 404 (an unknown fact id on DELETE included), a JSONObject becomes a 200,
 * and a body that is not JSON becomes a 400. The people come back as read from the seed, while the
 * fact list changes only inside synchronized methods, which share lastFact as the counter for new
 * ids. chat reads only the first message's content and tries the decide, claim and write prompt
 * shapes in that order; if none matches, it echoes up to 200 characters of the last message.
 */
package io.jalberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app's server (BuildConfig.SERVER, server.example): the signed-in profile,
 * always on the Free plan; the people and kept facts, held in memory and seeded from a data file
 * (-Dstubs.seed, stubs/data/seed.json by default), where a fact is added and taken back; and
 * plain stand-ins for the model and the web search that compute their answers from the request:
 * a triage decision picked by matching the numbered instructions' words against the message, a
 * reply built from the message and the note (or from what the lookups it asked for returned),
 * a claim check that names a number the reply has and the rest doesn't, results built from the
 * query. The session cookie the app sends is not checked.
 *
 * API (JSON): GET /api/app/profile, GET /api/app/people {people}, GET /api/app/facts {facts},
 * POST /api/app/facts {text, about, source} -> {id, text, about, new}, DELETE /api/app/facts/ID,
 * POST /api/app/chat {messages, tools, max_tokens, temperature} -> {text, calls: [{id, name, args}]},
 * POST /api/app/search {query} -> {results: [{title, url, snippet}]}. Errors are {error}.
 */
public final class AppServer implements HttpHandler {

    private final JSONObject profile;
    private final JSONArray people;
    private final List<JSONObject> facts = new ArrayList<>();
    private int lastFact;

    public AppServer() {
        JSONObject seed;
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("stubs.seed", "stubs/data/seed.json"))), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("the app server's seed can't be read", e);
        }
        profile = seed.optJSONObject("profile") != null ? seed.optJSONObject("profile") : new JSONObject();
        people = seed.optJSONArray("people") != null ? seed.optJSONArray("people") : new JSONArray();
        JSONArray f = seed.optJSONArray("facts");
        for (int i = 0; f != null && i < f.length(); i++) facts.add(f.optJSONObject(i));
        lastFact = facts.size();
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        try {
            JSONObject in = method.equals("POST") ? new JSONObject(orEmpty(Outside.body(x))) : new JSONObject();
            Object out;
            if (method.equals("GET") && path.equals("/api/app/profile")) out = put(new JSONObject(profile.toString()), "plan", "free");
            else if (method.equals("GET") && path.equals("/api/app/people")) out = put(new JSONObject(), "people", people);
            else if (method.equals("GET") && path.equals("/api/app/facts")) out = facts();
            else if (method.equals("POST") && path.equals("/api/app/facts")) out = remember(in);
            else if (method.equals("DELETE") && path.startsWith("/api/app/facts/")) out = forget(path.substring(15));
            else if (method.equals("POST") && path.equals("/api/app/chat")) out = chat(in);
            else if (method.equals("POST") && path.equals("/api/app/search")) out = search(in.optString("query").trim());
            else out = null;
            if (out instanceof String) answer(x, 400, put(new JSONObject(), "error", out));
            else if (out == null) answer(x, 404, put(new JSONObject(), "error", "no such thing here"));
            else answer(x, 200, (JSONObject) out);
        } catch (JSONException e) {
            answer(x, 400, put(new JSONObject(), "error", "that is not JSON: " + e.getMessage()));
        }
    }

    // ---------------------------------------------------------------- people and facts

    private synchronized JSONObject facts() {
        return put(new JSONObject(), "facts", new JSONArray(facts));
    }

    // A fact with the same text as a kept one comes back as that one, not new.
    private synchronized Object remember(JSONObject in) throws JSONException {
        String text = in.optString("text").trim(), about = in.optString("about").trim();
        if (text.isEmpty()) return "say the fact";
        for (JSONObject f : facts)
            if (f.optString("text").equalsIgnoreCase(text))
                return new JSONObject(f.toString()).put("new", false);
        JSONObject f = new JSONObject().put("id", "fact-" + ++lastFact).put("about", about).put("text", text)
                .put("source", in.optString("source"));
        facts.add(f);
        return new JSONObject(f.toString()).put("new", true);
    }

    private synchronized Object forget(String id) {
        String key = URLDecoder.decode(id, StandardCharsets.UTF_8);
        for (JSONObject f : facts)
            if (f.optString("id").equals(key)) {
                facts.remove(f);
                return put(new JSONObject(), "ok", true);
            }
        return null;
    }

    // ---------------------------------------------------------------- the model

    private static final Pattern DECIDE = Pattern.compile("(?s)\nNew [^\n]*? from ([^\n]*?) \\([^\n]*?\\)[^\n]*:\n(.*?)"
            + "\n\nMy standing instructions for my mail:\n(.*?)\n\nDecide what to do");
    private static final Pattern WRITE = Pattern.compile("(?s)(?:^|\n)A [^\n]*? from ([^\n]*?) \\([^\n]*?\\)[^\n]*:\n(.*?)"
            + "\n\nWrite my reply");
    private static final Pattern NOTE = Pattern.compile("(?s)My note for this reply: \"(.*?)\"\\. It is a note to you");
    private static final Pattern SIGN = Pattern.compile("sign as (.*?)\\. ");
    private static final Pattern CLAIM = Pattern.compile("(?s)A reply written in my name, about to be sent:\n\"(.*?)\"\n\n");
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Pattern SOMEONE = Pattern.compile("\\b(?:talked to|talk to|asked|ask|heard from) ([A-Z][a-z]+)");
    private static final Pattern SAID = Pattern.compile("we (?:said|say|talked) about ([^?.!\n]+)");
    private static final Pattern CHAT_ID = Pattern.compile("^\\[([0-9a-f]{8})]", Pattern.MULTILINE);

    // Words that say what to do, or say nothing, and so don't tie an instruction to a message.
    private static final Set<String> PLAIN = new HashSet<>(Arrays.asList(
            "the", "and", "for", "from", "with", "when", "that", "this", "them", "they", "their", "about",
            "anything", "someone", "something", "people", "reply", "replies", "answer", "hold", "tell",
            "draft", "mark", "read", "ignore", "leave", "send", "forward", "just", "need", "needs", "know",
            "don", "what", "your", "have", "will", "keep", "asks", "who", "any", "all", "not", "are", "you",
            "messages", "message", "for", "her", "him", "his", "she", "can", "own", "way"));

    private static Object chat(JSONObject in) throws JSONException {
        JSONArray messages = in.optJSONArray("messages");
        if (messages == null || messages.length() == 0) return "no messages";
        String prompt = messages.getJSONObject(0).optString("content");
        Matcher m;
        if ((m = DECIDE.matcher(prompt)).find()) return text(decide(m.group(1), m.group(2), m.group(3)));
        if ((m = CLAIM.matcher(prompt)).find()) return text(claim(m.group(1), prompt.replace(m.group(1), "")));
        if ((m = WRITE.matcher(prompt)).find()) {
            JSONArray tools = in.optJSONArray("tools");
            return write(prompt, m.group(1), m.group(2), messages, tools != null && tools.length() > 0);
        }
        String last = messages.getJSONObject(messages.length() - 1).optString("content");
        return text("You said: " + take(last, 200));
    }

    // The instruction whose words the message or its sender's name share most, and what it says to do.
    private static String decide(String from, String body, String numbered) throws JSONException {
        String hay = " " + String.join(" ", words(from + " " + body)) + " ";
        int best = 0, most = 0;
        String matched = "";
        String[] rules = numbered.split("\n");
        for (int i = 0; i < rules.length; i++) {
            int n = 0;
            String first = "";
            for (String w : new LinkedHashSet<>(words(rules[i].replaceFirst("^\\d+\\. ", ""))))
                if (w.length() >= 3 && !PLAIN.contains(w) && hay.contains(" " + w + " ")) {
                    n++;
                    if (first.isEmpty()) first = w;
                }
            if (n > most) { most = n; best = i + 1; matched = first; }
        }
        String low = body.toLowerCase(Locale.ROOT);
        String kind = any(low, "unsubscribe", "newsletter", "receipt", "your order", "notification") ? "fyi"
                : any(low, "lottery", "prize", "click here") ? "junk"
                : low.matches("(?s).*\\b(can you|could you|please) (send|bring|do|deliver|fix|call|book|pick)\\b.*") ? "task"
                : low.contains("?") ? "question" : "reply";
        String rule = best > 0 ? rules[best - 1].toLowerCase(Locale.ROOT) : "";
        String act = best == 0 ? (kind.equals("fyi") || kind.equals("junk") ? "leave" : "tell")
                : any(rule, "ignore") ? "leave"
                : any(rule, "forward", "pass ") ? "send"
                : any(rule, "tidy", "mark") ? "read"
                : any(rule, "hold", "draft") ? "draft"
                : any(rule, "tell me", "flag", "let me know") ? "tell"
                : any(rule, "reply", "answer", "respond") ? "reply" : "tell";
        return new JSONObject().put("rule", best).put("do", act).put("to", "").put("kind", kind)
                .put("urgent", any(low, "urgent", "asap", "emergency"))
                .put("why", best > 0 ? "Instruction " + best + " speaks of \"" + matched + "\"." : "No instruction speaks of this.")
                .toString();
    }

    // OK, or the first number the reply has that nothing else in the request has.
    private static String claim(String reply, String rest) {
        Matcher n = NUMBER.matcher(reply);
        while (n.find())
            if (!Pattern.compile("(?<!\\d)" + n.group() + "(?!\\d)").matcher(rest).find()) return "CLAIM: the number " + n.group();
        return "OK";
    }

    // A reply: first the lookups the message calls for, when tools are offered, then the text.
    private static JSONObject write(String prompt, String from, String body, JSONArray messages, boolean tools)
            throws JSONException {
        String first = from.trim().split(" ")[0];
        Set<String> called = new HashSet<>();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            if (!msg.optString("role").equals("tool")) continue;
            called.add(msg.optString("name"));
            JSONObject result = new JSONObject(msg.optString("content"));
            if (!result.has("error") && !msg.optString("name").equals("remember")) found.add(gist(result));
            Matcher id = CHAT_ID.matcher(result.optString("chats"));
            if (msg.optString("name").equals("other_chats") && id.find()) called.add("read_chat:" + id.group(1));
        }
        if (tools) {
            JSONArray calls = new JSONArray();
            String low = body.toLowerCase(Locale.ROOT);
            Matcher who = SOMEONE.matcher(body);
            if (any(low, "look up", "search", "weather") && !called.contains("web_search"))
                call(calls, "web_search", new JSONObject().put("query", take(body.replaceAll("[?!.]", "").trim(), 80)));
            Matcher said = SAID.matcher(low);
            if (said.find() && !called.contains("search_chats"))
                call(calls, "search_chats", new JSONObject().put("where", "everywhere").put("query", said.group(1).trim()));
            if (any(low, "earlier", "last time", "like i said") && !called.contains("earlier_lines"))
                call(calls, "earlier_lines", new JSONObject().put("pages_back", 1));
            if (who.find() && !called.contains("other_chats"))
                call(calls, "other_chats", new JSONObject().put("with", who.group(1)));
            for (String c : called)
                if (c.startsWith("read_chat:") && !called.contains("read_chat"))
                    call(calls, "read_chat", new JSONObject().put("chat", c.substring(10)));
            for (String sentence : body.split("[.!?\n]"))
                if (any(sentence.toLowerCase(Locale.ROOT), "my birthday", "i moved to", "i live in", "i work at")
                        && !called.contains("remember"))
                    call(calls, "remember", new JSONObject().put("about", from.trim()).put("text",
                            sentence.trim().replaceFirst("^(?i)i ", first + " ").replaceFirst("^(?i)my ", first + "'s ")));
            if (calls.length() > 0) return new JSONObject().put("text", "").put("calls", calls);
        }
        Matcher note = NOTE.matcher(prompt);
        String low = body.toLowerCase(Locale.ROOT);
        String text;
        if (note.find()) text = note.group(1).trim();
        else if (!found.isEmpty()) text = "From what I found: " + found.get(found.size() - 1);
        else if (!low.contains("?")) text = "Thanks " + first + ", got it: " + take(body.trim().replace('\n', ' '), 60);
        else if (any(low, "how are you", "what's up", "how is it going") && !prompt.contains("do not answer it; reply with NEEDS_ME"))
            text = "all good, you?";
        else return text("NEEDS_ME " + first + " asks: " + take(body.trim().replace('\n', ' '), 100));
        Matcher sign = SIGN.matcher(prompt);
        return text(sign.find() ? "Hi " + first + ",\n\n" + text + "\n\n" + sign.group(1) : text);
    }

    // The first line of what a lookup returned, without its bracketed dates and ids.
    private static String gist(JSONObject result) {
        JSONArray results = result.optJSONArray("results");
        String s = results != null && results.length() > 0 ? results.optJSONObject(0).optString("snippet")
                : result.has("lines") ? result.optString("lines") : result.optString("chats");
        return take(s.replaceAll("\\[[^\\]]*]", "").trim().split("\n")[0].trim(), 160);
    }

    private static void call(JSONArray calls, String name, JSONObject args) throws JSONException {
        calls.put(new JSONObject().put("id", "call-" + (calls.length() + 1) + "-" + name).put("name", name).put("args", args));
    }

    // ---------------------------------------------------------------- the web

    private static Object search(String query) throws JSONException {
        if (query.isEmpty()) return "say what to search for";
        JSONArray results = new JSONArray();
        String q = URLEncoder.encode(query, StandardCharsets.UTF_8);
        results.put(new JSONObject().put("title", query + ": an overview").put("url", "https://search.example/a?q=" + q)
                .put("snippet", "What is known about " + query + ", in short."));
        for (String w : new LinkedHashSet<>(words(query)))
            if (w.length() > 3 && results.length() < 4)
                results.put(new JSONObject().put("title", "All about " + w).put("url", "https://search.example/w/" + w)
                        .put("snippet", "Pages that speak of " + w + " and " + query + "."));
        return new JSONObject().put("results", results);
    }

    // ---------------------------------------------------------------- plumbing

    private static JSONObject text(String text) {
        return put(put(new JSONObject(), "text", text), "calls", new JSONArray());
    }

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    private static boolean any(String s, String... parts) {
        for (String p : parts) if (s.contains(p)) return true;
        return false;
    }

    private static String take(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    private static String orEmpty(String s) {
        return s.trim().isEmpty() ? "{}" : s;
    }

    private static JSONObject put(JSONObject o, String name, Object value) {
        try {
            return o.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void answer(HttpExchange x, int status, JSONObject body) throws IOException {
        Outside.send(x, status, "application/json", body.toString());
    }
}
