package io.jalberen.app.pilot;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One Outlook mailbox over Microsoft Graph. */
final class Graph {

    private static final String GRAPH = "https://graph.microsoft.com/v1.0";

    /**
     * Rows per page; a first poll of a folder takes only this one page.
     */
    private static final int FIRST = 50;

    private static final String SELECT =
        "id,internetMessageId,conversationId,subject,from,toRecipients,ccRecipients,"
        + "receivedDateTime,sentDateTime,body,inferenceClassification,isDraft";

    private final Context context;
    private final Account account;
    private String token;

    Graph(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    /**
     * fresh skips the cached token, and any new token is stored back through the callback.
     */
    private String token(boolean fresh) throws Exception {
        if (!fresh && token != null) return token;
        String slot = MailSource.key(account.id);
        token = OAuth.accessToken("graph", Secrets.get(context, slot), fresh,
                value -> Secrets.put(context, slot, value));
        return token;
    }

    /** One Graph call, returning its JSON body; a 401 is retried once with a
     * fresh token, and any refusal throws with a readable reason. */
    private JSONObject call(final String method, final String path, final JSONObject body)
            throws Exception {
        Net.Reply reply;
        boolean refreshed = false;
        // At most two tries: a 401 retries once with a fresh token, and a second 401 falls through
        // as an error.
        while (true) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token(refreshed));
            headers.put("Accept", "application/json");
            // Plain-text bodies and immutable ids.
            headers.put("Prefer", "outlook.body-content-type=\"text\", IdType=\"ImmutableId\"");
            if (body != null) headers.put("Content-Type", "application/json");
            String data = body != null ? body.toString()
                    : (method.equals("POST") ? "" : null);
            // Absolute URLs, such as a nextLink, are used as they are.
            reply = Net.http(method, path.startsWith("http") ? path : GRAPH + path,
                    headers, data, 30000);
            if (reply.status == 401 && !refreshed) { refreshed = true; continue; }
            break;
        }
        JSONObject parsed;
        // Empty or non-JSON bodies parse as an empty object, so errors still get a message.
        try { parsed = new JSONObject(reply.body.trim().isEmpty() ? "{}" : reply.body); }
        catch (JSONException e) { parsed = new JSONObject(); }
        if (reply.status >= 400) throw new Exception(plainError(reply.status, parsed));
        return parsed;
    }

    private static String plainError(int status, JSONObject body) {
        JSONObject error = body.optJSONObject("error");
        String code = error == null ? "" : s(error, "code");
        String message = error == null ? "" : s(error, "message");
        switch (status) {
            case 401:
                return "Microsoft refused the login. "
                        + "Sign in again from Settings, under Microsoft.";
            case 403:
                return "Your organisation hasn't allowed Jalberen to read this mail ("
                        + code + "). An admin has to approve it once, with this link: "
                        + OAuth.adminLink();
            case 429:
                return "Microsoft asked to slow down; trying again later.";
            default:
                return "Microsoft said " + status + " " + code + ": " + message;
        }
    }

    /** The signed-in mailbox's profile. */
    JSONObject me() throws Exception {
        return call("GET", "/me?$select=id,displayName,mail,userPrincipalName", null);
    }

    static String addressOf(JSONObject user) {
        String mail = s(user, "mail");
        if (mail.isEmpty()) mail = s(user, "userPrincipalName");
        // Lowercased, like the addresses addr reads.
        return mail.toLowerCase(Locale.ROOT);
    }

    /** New mail in `inbox` and `sentitems` since each folder's mark in the
     * cursor. A folder seen for the first time fills `initial`, later polls
     * fill `after`. Returns the unread count in the inbox. */
    int poll(JSONObject cursor, List<Msg> initial, List<Msg> after) throws Exception {
        for (String folder : new String[] { "inbox", "sentitems" }) {
            boolean sent = folder.equals("sentitems");
            // The mark is a time in milliseconds per folder; 0 or absent means the folder hasn't
            // been seen.
            long previous = cursor.optLong(folder, 0);
            String time = sent ? "sentDateTime" : "receivedDateTime";
            String url = GRAPH + "/me/mailFolders/" + folder + "/messages?$select=" + SELECT
                    + "&$orderby=" + time + "%20desc"
                    + (previous == 0 ? "&$top=" + FIRST
                         : "&$top=" + FIRST + "&$filter=" + time + "%20gt%20" + iso(previous));
            List<Msg> fresh = new ArrayList<>();
            long high = previous;
            for (int page = 0; page < 4; page++) {
                JSONObject body = call("GET", url, null);
                JSONArray rows = body.optJSONArray("value");
                boolean old = false;
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    Msg msg = msg(rows.getJSONObject(i), sent);
                    if (msg == null) continue;
                    // Rows at or before the mark are dropped here as well, and they flag that the
                    // page has reached old mail.
                    if (previous > 0 && msg.at <= previous) { old = true; continue; }
                    high = Math.max(high, msg.at);
                    fresh.add(msg);
                }
                url = s(body, "@odata.nextLink");
                // Ordered newest first, so once a page holds something the
                // mark already covers there is nothing further worth paging to.
                if (previous == 0 || old || url.isEmpty()) break;
            }
            // Oldest first.
            Collections.reverse(fresh);
            (previous == 0 ? initial : after).addAll(fresh);
            // Only a first look can leave high at 0. A folder that is empty then is marked with
            // the current time, so later polls only ask for mail after now.
            cursor.put(folder, high == 0 ? System.currentTimeMillis() : high);
        }
        // A separate call, made after both folders.
        return call("GET", "/me/mailFolders/inbox?$select=unreadItemCount", null)
                .optInt("unreadItemCount", 0);
    }

    /** The conversation's last `limit` messages, oldest first. */
    List<Msg> thread(Msg msg, int limit) throws Exception {
        // Single quotes are doubled for the OData literal, so a'b becomes a''b.
        String filter = "conversationId eq '" + msg.thread.replace("'", "''") + "'";
        // At most 25 rows are fetched; the sort and the tail cut apply only to those.
        JSONObject body = call("GET", "/me/messages?$filter=" + Net.enc(filter)
                + "&$top=25&$select=" + SELECT, null);
        JSONArray rows = body.optJSONArray("value");
        List<Msg> out = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            Msg item = msg(rows.getJSONObject(i), false);
            if (item != null) out.add(item);
        }
        Collections.sort(out, (a, b) -> Long.compare(a.at, b.at));
        // A limit above the count returns all of them. The result is a view over out.
        return out.subList(Math.max(0, out.size() - limit), out.size());
    }

    /** Replies inside the thread when the message can be found in the
     * mailbox, otherwise sends (or drafts) a new message. */
    void send(Msg msg, List<String[]> to, String subject, String text, boolean asDraft)
            throws Exception {
        JSONObject body = new JSONObject().put("contentType", "text").put("content", text);
        String reply = null;
        // Any failure to find the message, not just a missing one, turns the reply into a plain
        // new message.
        try { reply = gid(msg); } catch (Exception e) { /* fall back to a plain send */ }
        if (reply != null) {
            // createReply leaves a draft, which is filled in and either
            // left there or sent.
            String draft = s(call("POST", "/me/messages/" + reply + "/createReply", null), "id");
            // Without a draft id, the plain send below runs instead.
            if (!draft.isEmpty()) {
                // Overwrites the recipients and subject the reply draft came with.
                call("PATCH", "/me/messages/" + draft, new JSONObject()
                    .put("body", body)
                    .put("toRecipients", recipients(to))
                    .put("subject", subject));
                if (!asDraft) call("POST", "/me/messages/" + draft + "/send", null);
                return;
            }
        }
        JSONObject message = new JSONObject()
            .put("subject", subject)
            .put("body", body)
            .put("toRecipients", recipients(to));
        // A draft is created in the mailbox unsent. Otherwise sendMail sends the message and keeps
        // a copy in Sent Items.
        if (asDraft) call("POST", "/me/messages", message);
        else call("POST", "/me/sendMail",
                new JSONObject().put("message", message).put("saveToSentItems", true));
    }

    /** Sets the read state in the mailbox itself. */
    void setRead(Msg msg, boolean read) throws Exception {
        call("PATCH", "/me/messages/" + gid(msg),
                new JSONObject().put("isRead", read));
    }

    /** Moves the message to the well-known Archive folder. */
    void archive(Msg msg) throws Exception {
        call("POST", "/me/messages/" + gid(msg) + "/move",
            new JSONObject().put("destinationId", "archive"));
    }

    private static JSONArray recipients(List<String[]> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (String[] address : list)
            out.put(new JSONObject().put("emailAddress",
                new JSONObject().put("address", address[1]).put("name", address[0])));
        return out;
    }

    /** Graph's id for the message: the one stowed when it was read, else
     * looked up by its Internet-Message-Id. */
    private String gid(Msg msg) throws Exception {
        // Stowed by msg when the message was read from Graph.
        String known = msg.headers.get("X-Jalberen-Graph");
        if (known != null && !known.isEmpty()) return known;
        String find = "internetMessageId eq '<"
            + MailText.bare(msg.id).replace("'", "''") + ">'";
        JSONObject body = call("GET", "/me/messages?$filter=" + Net.enc(find)
                + "&$select=id&$top=1", null);
        JSONArray rows = body.optJSONArray("value");
        if (rows != null && rows.length() > 0) return s(rows.getJSONObject(0), "id");
        throw new Exception("This message isn't in Outlook any more.");
    }

    /** One Graph message resource as a Msg, or null for drafts and items
     * without an id. */
    private Msg msg(JSONObject item, boolean fromMe) throws JSONException {
        String id = s(item, "id");
        // Drafts are skipped, so they never show up from poll or thread.
        if (id.isEmpty() || item.optBoolean("isDraft")) return null;

        Msg msg = new Msg();
        // The Internet-Message-Id is preferred as the message's id.
        String standard = MailText.bare(s(item, "internetMessageId"));
        msg.account = account.id;
        msg.id = standard.isEmpty() ? id : standard;
        // Without a conversationId, the message is a thread of its own.
        msg.thread = s(item, "conversationId").isEmpty() ? msg.id : s(item, "conversationId");

        String[] from = addr(item.optJSONObject("from"));
        msg.fromName = from[0];
        msg.fromAddr = from[1];
        for (String key : new String[] { "toRecipients", "ccRecipients" }) {
            JSONArray list = item.optJSONArray(key);
            for (int i = 0; list != null && i < list.length(); i++) {
                String address = addr(list.optJSONObject(i))[1];
                if (!address.isEmpty()) msg.to.add(address);
            }
        }

        msg.subject = s(item, "subject").trim();
        // Sent mail is dated when sent, received mail when it arrived;
        // receivedDateTime is the fallback for both.
        long when = parse(s(item, fromMe ? "sentDateTime" : "receivedDateTime"));
        msg.at = when == 0 ? parse(s(item, "receivedDateTime")) : when;

        JSONObject body = item.optJSONObject("body");
        String content = body == null ? "" : s(body, "content");
        msg.text = body != null && s(body, "contentType").equalsIgnoreCase("html")
            ? MailText.stripHtml(content) : content.trim();

        // Mine when read from sentitems, or when the sender is this account's address in any case.
        msg.mine = fromMe || (!msg.fromAddr.isEmpty()
            && msg.fromAddr.equalsIgnoreCase(account.address));
        // More than one to or cc address makes it a group message.
        msg.group = msg.to.size() > 1;
        msg.app = account.address;
        // Mail Outlook files under Other is treated as bulk.
        if (s(item, "inferenceClassification").equals("other"))
            msg.headers.put("Precedence", "bulk");
        if (!standard.isEmpty()) msg.headers.put("Message-ID", "<" + standard + ">");
        // Graph's own id, for later calls on this message.
        msg.headers.put("X-Jalberen-Graph", id);
        return msg;
    }

    private static String[] addr(JSONObject recipient) {
        JSONObject inner = recipient == null ? null : recipient.optJSONObject("emailAddress");
        if (inner == null) return new String[] { "", "" };
        return new String[] { s(inner, "name"), s(inner, "address").toLowerCase(Locale.ROOT) };
    }

    static String s(JSONObject object, String key) {
        // Checked first because optString turns a JSON null into the text "null".
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }

    /** Reads the first 19 characters as a UTC time, dropping any fraction
     * and zone suffix; 0 when unreadable. */
    private static long parse(String value) {
        // Shorter values can't hold a full date and time. A new formatter is made each call, as
        // SimpleDateFormat isn't safe to share between threads.
        if (value.length() < 19) return 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = format.parse(value.substring(0, 19));
            return date == null ? 0 : date.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String iso(long millis) {
        // Whole seconds in UTC, so the milliseconds of a mark are dropped.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
