package io.jalberen.app.pilot;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WhatsApp, Slack and Teams read through their web pages, each in a chat tab of its own. Every
 * question goes to the page's script, window.__jalberen:
 * <ul>
 * <li>poll(since): the messages of the page's chats at or after since (ms), oldest first;</li>
 * <li>thread(chat, n): the last n messages of one chat, oldest first;</li>
 * <li>reply(chat, text): sends text in the chat;</li>
 * <li>draft(chat, text): leaves text unsent in the chat's compose box.</li>
 * </ul>
 * A message is {id, chat, title, from, addr, text, at (ms), mine, group}: chat is the
 * conversation's key and title its name.
 */
public final class TabSource implements Source {

    /** Messages older than this mark, per account, are not handed over again. */
    private static final String SINCE = "tab_since:";

    @Override
    public List<Msg> poll(Context c, Account a) throws Exception {
        long since = Phone.prefs(c).getLong(SINCE + a.id, 0);
        List<Msg> out;
        try {
            out = msgs(a, Tabs.call(c, a, "window.__jalberen.poll(" + since + ")", 20));
        } catch (Exception e) {
            // A tab signed out or past reading fails in the words its account's card already has.
            Tabs.Tab t = Tabs.get(a.id);
            if (t != null && ("qr".equals(t.state) || "changed".equals(t.state))) {
                throw new Exception(Tabs.why(a.kind, t.state));
            }
            throw e;
        }
        // A message at the mark itself is asked for again next time; Inbound drops the copy.
        for (Msg m : out) since = Math.max(since, m.at);
        Phone.prefs(c).edit().putLong(SINCE + a.id, since).apply();
        return out;
    }

    @Override
    public List<Msg> thread(Context c, Account a, Msg m, int n) throws Exception {
        return msgs(a, Tabs.call(c, a, "window.__jalberen.thread("
                + JSONObject.quote(m.thread) + ", " + n + ")", 20));
    }

    @Override
    public void reply(Context c, Account a, Msg m, String text) throws Exception {
        if (text == null || text.trim().isEmpty()) throw new Exception("The reply is empty.");
        Tabs.call(c, a, "window.__jalberen.reply(" + JSONObject.quote(m.thread) + ", "
                + JSONObject.quote(text) + ")", 30);
    }

    @Override
    public void draft(Context c, Account a, Msg m, String text) throws Exception {
        Tabs.call(c, a, "window.__jalberen.draft(" + JSONObject.quote(m.thread) + ", "
                + JSONObject.quote(text) + ")", 20);
    }

    @Override
    public Object command(Context c, String op, JSONObject p) throws Exception {
        if (p == null) p = new JSONObject();
        switch (String.valueOf(op)) {
            case "add_phone_account":
                return Tabs.isTab(p.optString("kind")) ? add(c, p.optString("kind")) : NOT_MINE;
            case "open_chat_window": {
                Account a = tab(c, p.optString("id"));
                if (a == null) return NOT_MINE;
                c.startActivity(new Intent(c, TabActivity.class)
                        .putExtra(TabActivity.ID, a.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return JSONObject.NULL;
            }
            case "forget_account": {
                Account a = tab(c, p.optString("id"));
                if (a == null) return NOT_MINE;
                Tabs.forget(a.id, a.kind);
                Phone.prefs(c).edit().remove(SINCE + a.id).apply();
                return JSONObject.NULL;
            }
        }
        return NOT_MINE;
    }

    /**
     * One account per provider, since its tabs share one cookie jar. A new one gets an id of its
     * own, so one that was forgotten can be added again; it hands over nothing older than itself.
     */
    private static JSONObject add(Context c, String kind) throws Exception {
        for (Account a : Accounts.all(c)) if (kind.equals(a.kind)) return Phone.json(a);
        Account a = Phone.add(c, null, kind, Tabs.app(kind));
        Phone.prefs(c).edit().putLong(SINCE + a.id, System.currentTimeMillis()).apply();
        return Phone.json(a);
    }

    /** The tab account with this id, or null. */
    private static Account tab(Context c, String id) {
        Account a = Accounts.get(c, id);
        return a != null && Tabs.isTab(a.kind) ? a : null;
    }

    private static List<Msg> msgs(Account a, Object data) {
        List<Msg> out = new ArrayList<>();
        // Anything but a list, null included, holds no messages.
        JSONArray all = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            Msg m = new Msg();
            m.account = a.id;
            m.app = Tabs.app(a.kind);
            m.id = o.optString("id");
            m.thread = o.optString("chat");
            m.subject = o.optString("title");
            m.fromName = o.optString("from");
            m.fromAddr = o.optString("addr");
            m.text = o.optString("text");
            m.at = o.optLong("at");
            m.mine = o.optBoolean("mine");
            m.group = o.optBoolean("group");
            out.add(m);
        }
        return out;
    }
}
