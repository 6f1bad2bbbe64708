/*
 * Answers Graph's mail calls from one mailbox that every caller shares, whatever token it brings,
 * where Graph keeps a mailbox per user; what one test changes stays for the next until load
 * replaces it.
 */
package io.jalberen.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working replacement for the Microsoft Graph mail calls the app makes
 * (graph.microsoft.com/v1.0): one mailbox held in memory, filled from a JSON data file
 * (-Dstubs.graph, default stubs/data/graph.json: {"me": {...}, "messages": [{..., "folder":
 * "inbox", "minutesAgo": 90}]}). It answers the profile, folder pages with $filter / $orderby /
 * $top / $skip and @odata.nextLink, the conversationId and internetMessageId filters,
 * createReply, PATCH, send, sendMail, move and the inbox's unreadItemCount. Every call needs a
 * bearer token from the sign-in stand-in. Message ids never change (the app asks for immutable
 * ids).
 */
public final class GraphMail {

    private static final String ROOT = "https://graph.microsoft.com/v1.0";
    private static final Pattern FILTER = Pattern.compile("(\\w+) (eq|gt|ge|lt|le) (.+)");

    private static JSONObject me = new JSONObject();
    private static final List<JSONObject> BOX = new ArrayList<>();

    private GraphMail() {}

    /** Fills the mailbox from the data file and routes graph.microsoft.com here. */
    public static void register() throws Exception {
        load(Path.of(System.getProperty("stubs.graph", "stubs/data/graph.json")));
        Outside.route("graph.microsoft.com", GraphMail::handle);
    }

    /** Replaces the mailbox with the one in the file. */
    public static synchronized void load(Path file) throws Exception {
        JSONObject data = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
        me = data.getJSONObject("me");
        BOX.clear();
        JSONArray messages = data.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) deliver(messages.getJSONObject(i));
    }

    /**
     * A message arrives (in "folder", inbox when absent); missing ids and times are filled, and
     * "minutesAgo" stands for a receivedDateTime that long before now.
     */
    public static synchronized JSONObject deliver(JSONObject message) throws JSONException {
        String now = now();
        JSONObject m = new JSONObject(message.toString());
        if (!m.has("id")) m.put("id", "AAMk" + UUID.randomUUID().toString().replace("-", ""));
        if (!m.has("folder")) m.put("folder", "inbox");
        if (!m.has("internetMessageId"))
            m.put("internetMessageId", "<" + UUID.randomUUID() + "@graph.example>");
        if (!m.has("conversationId")) m.put("conversationId", "AAQk" + UUID.randomUUID().toString().replace("-", ""));
        if (m.has("minutesAgo")) m.put("receivedDateTime",
                Instant.parse(now).minus(m.getLong("minutesAgo"), ChronoUnit.MINUTES).toString());
        m.remove("minutesAgo");
        if (!m.has("receivedDateTime")) m.put("receivedDateTime", now);
        if (!m.has("sentDateTime")) m.put("sentDateTime", m.getString("receivedDateTime"));
        if (!m.has("isRead")) m.put("isRead", false);
        if (!m.has("isDraft")) m.put("isDraft", false);
        if (!m.has("inferenceClassification")) m.put("inferenceClassification", "focused");
        BOX.add(m);
        return m;
    }

    /** A copy of every message in a folder, in the order they came. */
    public static synchronized List<JSONObject> folder(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : BOX) if (m.optString("folder").equals(name)) out.add(new JSONObject(m.toString()));
        return out;
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            serve(x);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void serve(HttpExchange x) throws IOException, JSONException {
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !SignIn.valid(auth.substring(7), "microsoft")) {
            fail(x, 401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
            return;
        }
        String path = x.getRequestURI().getPath();
        if (!path.startsWith("/v1.0/")) {
            fail(x, 400, "BadRequest", "Unsupported version.");
            return;
        }
        Map<String, String> q = SignIn.params(x.getRequestURI().getRawQuery());
        String body = Outside.body(x);
        JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
        String[] p = path.substring(6).split("/");
        String method = x.getRequestMethod();
        JSONObject out;
        int status = 200;
        synchronized (GraphMail.class) {
            if (p.length == 1 && p[0].equals("me") && method.equals("GET")) {
                out = select(me, q.get("$select"));
            } else if (p.length == 3 && p[1].equals("mailFolders") && method.equals("GET")) {
                int unread = 0;
                for (JSONObject m : BOX)
                    if (m.optString("folder").equals(p[2]) && !m.optBoolean("isRead")) unread++;
                // Graph answers a folder with its own id and more counts, but here the name in the
                // path comes back as the id, with only unreadItemCount beside it.
                out = new JSONObject().put("id", p[2]).put("unreadItemCount", unread);
            } else if ((p.length == 4 && p[1].equals("mailFolders") || p.length == 2 && p[1].equals("messages"))
                    && method.equals("GET")) {
                out = page(p.length == 4 ? p[2] : null, x.getRequestURI().getRawPath(), q);
            } else if (p.length == 2 && p[1].equals("messages") && method.equals("POST")) {
                out = deliver(draft(in).put("folder", "drafts"));
                status = 201;
            } else if (p.length == 2 && p[1].equals("sendMail") && method.equals("POST")) {
                JSONObject sent = draft(in.getJSONObject("message")).put("isDraft", false).put("isRead", true);
                if (in.optBoolean("saveToSentItems", true)) deliver(sent.put("folder", "sentitems"));
                out = null;
                status = 202;
            } else if (p.length >= 3 && p[1].equals("messages")) {
                JSONObject m = find(p[2]);
                if (m == null) {
                    fail(x, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
                    return;
                }
                String action = p.length == 4 ? p[3] : "";
                if (action.isEmpty() && method.equals("GET")) {
                    out = select(m, q.get("$select"));
                } else if (action.isEmpty() && method.equals("PATCH")) {
                    // Every field given is written, id and folder included, with none of the
                    // checks Graph makes on which properties may be changed.
                    for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                        String k = it.next();
                        m.put(k, in.get(k));
                    }
                    out = m;
                } else if (action.equals("createReply") && method.equals("POST")) {
                    JSONObject from = m.optJSONObject("from");
                    // The reply draft gets an empty text body, where Graph fills it with the
                    // quoted original.
                    out = deliver(draft(new JSONObject()
                            .put("subject", "RE: " + m.optString("subject"))
                            .put("toRecipients", new JSONArray().put(from == null ? new JSONObject() : from)))
                            .put("conversationId", m.getString("conversationId"))
                            .put("folder", "drafts"));
                    status = 201;
                } else if (action.equals("send") && method.equals("POST") && m.optBoolean("isDraft")) {
                    String now = now();
                    m.put("isDraft", false).put("isRead", true).put("folder", "sentitems")
                            .put("sentDateTime", now).put("receivedDateTime", now);
                    out = null;
                    status = 202;
                } else if (action.equals("move") && method.equals("POST")) {
                    m.put("folder", in.getString("destinationId").toLowerCase());
                    out = m;
                    status = 201;
                } else {
                    fail(x, 400, "BadRequest", "Not supported here: " + method + " " + path);
                    return;
                }
            } else {
                fail(x, 400, "BadRequest", "Not supported here: " + method + " " + path);
                return;
            }
            if (out != null) out = new JSONObject(out.toString());
        }
        if (out != null) out.remove("folder");
        Outside.send(x, status, "application/json", out == null ? "" : out.toString());
    }

    /** A new unsent message from the fields a caller gives, from the mailbox's owner. */
    private static JSONObject draft(JSONObject in) throws JSONException {
        JSONObject m = new JSONObject(in.toString());
        m.remove("id");
        m.put("from", new JSONObject().put("emailAddress", new JSONObject()
                .put("name", me.optString("displayName")).put("address", me.optString("mail"))));
        m.put("isDraft", true).put("isRead", true);
        if (!m.has("body")) m.put("body", new JSONObject().put("contentType", "text").put("content", ""));
        return m;
    }

    /** One page of a folder's messages, or of the whole mailbox when folder is null. */
    private static JSONObject page(String folder, String rawPath, Map<String, String> q)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        String filter = q.get("$filter");
        Matcher f = filter == null ? null : FILTER.matcher(filter.trim());
        // Only one comparison is understood, with no and, or, or functions. Any other filter
        // throws here, and the dispatcher turns that into a 500, where Graph answers 400.
        if (f != null && !f.matches()) throw new IllegalArgumentException("filter: " + filter);
        for (JSONObject m : BOX) {
            if (folder != null && !m.optString("folder").equals(folder)) continue;
            if (f != null && !keep(m, f.group(1), f.group(2), f.group(3))) continue;
            rows.add(m);
        }
        String order = q.get("$orderby");
        if (order != null) {
            String[] by = order.trim().split("\\s+");
            // Only the first $orderby field counts, and values compare as text.
            Comparator<JSONObject> c = Comparator.comparing((JSONObject m) -> m.optString(by[0]));
            rows.sort(by.length > 1 && by[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        int top = q.containsKey("$top") ? Integer.parseInt(q.get("$top")) : 10;
        int skip = q.containsKey("$skip") ? Integer.parseInt(q.get("$skip")) : 0;
        JSONArray value = new JSONArray();
        for (int i = skip; i < Math.min(rows.size(), skip + top); i++) {
            JSONObject row = select(rows.get(i), q.get("$select"));
            row.remove("folder");
            value.put(row);
        }
        JSONObject out = new JSONObject().put("value", value);
        if (skip + top < rows.size()) {
            StringBuilder next = new StringBuilder(ROOT + rawPath.substring(5) + "?$skip=" + (skip + top));
            for (Map.Entry<String, String> e : q.entrySet())
                if (!e.getKey().equals("$skip"))
                    next.append('&').append(e.getKey()).append('=').append(enc(e.getValue()));
            out.put("@odata.nextLink", next.toString());
        }
        return out;
    }

    /** Whether a message passes one OData comparison: a quoted text, or a time. */
    private static boolean keep(JSONObject m, String field, String op, String literal) {
        if (literal.startsWith("'") && literal.endsWith("'") && literal.length() >= 2) {
            String text = literal.substring(1, literal.length() - 1).replace("''", "'");
            // A quoted text matches only with eq; any other operator against text drops every
            // message.
            return op.equals("eq") && m.optString(field).equals(text);
        }
        int c = Instant.parse(m.optString(field)).compareTo(Instant.parse(literal));
        switch (op) {
            case "eq": return c == 0;
            case "gt": return c > 0;
            case "ge": return c >= 0;
            case "lt": return c < 0;
            default: return c <= 0;
        }
    }

    /** The id and the fields asked for, or everything when none are named. */
    private static JSONObject select(JSONObject m, String fields) throws JSONException {
        if (fields == null) return new JSONObject(m.toString());
        JSONObject out = new JSONObject().put("id", m.opt("id"));
        for (String k : fields.split(",")) if (m.has(k.trim())) out.put(k.trim(), m.get(k.trim()));
        return out;
    }

    private static JSONObject find(String id) {
        for (JSONObject m : BOX) if (m.optString("id").equals(id)) return m;
        return null;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String enc(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void fail(HttpExchange x, int status, String code, String message)
            throws IOException, JSONException {
        Outside.send(x, status, "application/json", new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", message)).toString());
    }
}
