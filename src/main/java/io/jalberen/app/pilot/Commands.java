/*
 * Runs a named command from the app with its JSON arguments and returns a result that can be
 * placed in JSON. handle works on the application context and a non-null argument object, and
 * reads "id" once for the cases that need it. Each case calls the inbox, pilot, account or service
 * helpers, then returns a value, returns the NULL sentinel for commands with no result, or throws
 * an Exception whose message is readable text. A command the switch does not handle is offered to
 * each Source in turn, and the first one that claims it supplies the answer.
 */
package io.jalberen.app.pilot;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Answers the phone's own commands; anything this class doesn't know falls
 * through to the backends. */
public final class Commands {

    private Commands() {}

    public static Object handle(Context rawContext, String cmd, JSONObject a) throws Exception {
        // The application context is used so that the background thread in pilot_config and the
        // services started here capture that context instead of the caller's.
        Context context = rawContext.getApplicationContext();
        // A missing argument object is treated as empty, so the a.optX calls below never run on
        // null.
        if (a == null) a = new JSONObject();
        String id = Store.str(a, "id");

        switch (cmd) {
            case "unread_count": {
                int total = 0;
                for (String account : Accounts.ids(context))
                    total += Inbox.unread(context, account);
                return total;
            }
            case "inbox":
                return inbox(context, a);
            case "conversations":
                return Inbox.conversations(context,
                        ids(context, Store.str(a, "account")), words(Store.str(a, "query")));
            case "get_thread":
                return new JSONArray(Inbox.thread(context, Store.str(a, "key")));
            case "get_item":
                return orNull(Inbox.load(context, id));
            case "send_draft":
                Pilot.sendDraft(context, id, Store.str(a, "body"));
                return NULL;
            case "discard_draft":
                Pilot.discardDraft(context, id);
                return NULL;
            case "write_reply":
                return Pilot.writeReply(context, id, Store.str(a, "brief"),
                        Store.str(a, "asked"), a.optBoolean("send"));
            case "dismiss":
                return Inbox.settle(context, Store.str(a, "thread"), Long.MAX_VALUE, null).size();
            case "set_read":
                return orNull(Pilot.markReadEverywhere(context, id, a.optBoolean("read")));
            case "set_thread_read":
                return threadRead(context, Store.str(a, "thread"), a.optBoolean("read"));
            case "get_autopilot":
                return Store.o("settings", Pilot.settings(context), "stats", Pilot.stats());
            case "set_autopilot": {
                JSONObject settings = Store.obj(a, "settings");
                boolean onNow = Pilot.settings(context).optBoolean("on");
                // Only a change from off to on is checked against the plan. Saving other settings
                // while autopilot is already on, or turning it off, is never refused for a free
                // plan.
                if (settings.optBoolean("on") && !onNow
                        && "free".equalsIgnoreCase(Server.planNow(context)))
                    throw new Exception("Autopilot is on Plus, Pro and Max.");
                JSONObject saved = Pilot.setSettings(context, settings);
                // The service follows the settings as saved, not the settings as requested.
                if (saved.optBoolean("on"))
                    AutopilotService.start(context);
                else
                    AutopilotService.stop(context);
                return saved;
            }
            case "add_rule":
                return Pilot.addRule(context, Store.obj(a, "rule"));
            case "update_rule":
                return Pilot.updateRule(context, Store.obj(a, "rule"));
            case "remove_rule":
                Pilot.removeRule(context, id);
                return NULL;
            case "starters":
                return Pilot.starters();
            case "deeds":
                return Pilot.deeds(context);
            case "rule_uses":
                return Pilot.ruleUses(context, 7);
            case "undo":
                return Pilot.undo(context, id);
            case "retriage":
                return orNull(Pilot.retriage(context, id));
            case "catch_up": {
                // The ids are queued before the poke so the service finds them when it wakes. The
                // count of queued ids is returned.
                List<String> caught = Inbox.untriagedToday(context, Accounts.ids(context));
                Pilot.pushQueue(context, caught);
                AutopilotService.poke(context);
                return caught.size();
            }
            case "refresh":
                AutopilotService.refresh(context, Store.str(a, "account"));
                return NULL;
            case "accounts": {
                JSONArray out = new JSONArray();
                for (Account account : Accounts.all(context))
                    out.put(Accounts.view(context, account));
                return out;
            }
            case "remove_account": {
                Account account = Accounts.get(context, id);
                // Telling the source to forget the account is best effort: a failure is only
                // logged, and the local removal below still runs, even when the account was not
                // found.
                if (account != null)
                    try { Sources.of(account).command(context, "forget_account", Store.o("id", id)); }
                    catch (Exception e) { Store.log("forget_account " + id + ": " + e.getMessage()); }
                Accounts.remove(context, id);
                Store.log("account " + id + " removed");
                return NULL;
            }
            case "pilot_config": {
                JSONObject out = Pilot.setConfig(context, a);
                AutopilotService.ensure(context);
                // Refresh from the server in the background.
                new Thread(() -> Server.refresh(context, false)).start();
                return out;
            }
            case "set_item_spaces":
                return setSpaces(context, id);
            case "save_attachment":
                throw new Exception("Attachments can't be saved on the phone yet.");
            case "archive":
                archive(context, id);
                return NULL;
            default:
                break;
        }

        // Any command the switch did not handle arrives here. Sources are tried in the order
        // Sources.all gives them, so when two sources claim the same command the earlier one wins.
        // The raw context is passed, not the application context.
        for (Source source : Sources.all()) {
            Object out = source.command(rawContext, cmd, a);
            if (out != Source.NOT_MINE) return out;
        }
        throw new Exception("The phone can't do \"" + cmd + "\" yet.");
    }

    /**
     * Callers never receive a Java null; they receive JSONObject.NULL.
     */
    private static Object orNull(Object value) { return value == null ? NULL : value; }

    private static final Object NULL = JSONObject.NULL;

    /**
     * An empty account name means every account. Otherwise the result is a one-element list
     * holding just that account.
     */
    private static List<String> ids(Context context, String account) {
        if (!account.isEmpty()) {
            List<String> out = new ArrayList<>();
            out.add(account);
            return out;
        }
        return Accounts.ids(context);
    }

    /**
     * For example, "  Hello   World " becomes ["hello", "world"]. An empty query splits into a
     * single "", which is filtered out, leaving an empty list.
     */
    private static List<String> words(String query) {
        List<String> out = new ArrayList<>();
        for (String w : query.toLowerCase(Locale.ROOT).trim().split("\\s+"))
            if (!w.isEmpty()) out.add(w);
        return out;
    }

    /** Rows matching every query word, at most {@code limit} of them, and
     * only those older than {@code before} when it is given. */
    private static JSONArray inbox(Context context, JSONObject a) {
        List<String> words = words(Store.str(a, "query"));
        // Both has and isNull are checked because optLong returns 0 when the key is absent.
        // Without this flag, every row with a positive "at" would fail the filter below.
        boolean hasBefore = a.has("before") && !a.isNull("before");
        long before = a.optLong("before");
        // With no limit or a null limit, at most 200 rows are returned.
        int limit = a.has("limit") && !a.isNull("limit") ? a.optInt("limit", 200) : 200;
        JSONArray out = new JSONArray();
        for (JSONObject row : Inbox.rows(context, ids(context, Store.str(a, "account")))) {
            // The limit is checked before each row is added, so a limit of 0 or less returns an
            // empty array.
            if (out.length() >= limit) break;
            // The comparison is strict: a row stamped exactly at "before" is left out.
            if (hasBefore && row.optLong("at") >= before) continue;
            if (Inbox.matches(row, words)) out.put(row);
        }
        return out;
    }

    /** Sets the read state of the others' messages in a thread; returns how
     * many changed. */
    private static int threadRead(Context context, String key, boolean read) {
        // This holds the accounts whose first changed non-mail item has already gone through
        // markReadEverywhere.
        Set<String> handled = new HashSet<>();
        int count = 0;
        for (JSONObject item : Inbox.thread(context, key)) {
            if (item.optBoolean("mine")) continue;
            // Items already in the wanted state are skipped and not counted.
            if (item.optBoolean("read") == read) continue;
            count++;
            // Mail items always go through markReadEverywhere. A non-mail item goes through it
            // only when its account is not yet in the set; later changed items of that account are
            // set locally only. For example, three unread chat items in one account give one
            // markReadEverywhere call and two Inbox.setRead calls, and the method returns 3.
            if (!Inbox.isMail(item.optString("kind"))
                    && !handled.add(item.optString("account"))) {
                Inbox.setRead(context, item.optString("id"), read);
                continue;
            }
            Pilot.markReadEverywhere(context, item.optString("id"), read);
        }
        return count;
    }

    private static void archive(Context context, String id) throws Exception {
        JSONObject item = Inbox.load(context, id);
        if (item == null) throw new Exception("no such message");
        Account account = Accounts.get(context, item.optString("account"));
        if (account == null) throw new Exception("its account is gone");
        try {
            // The item is archived at its source first. It is removed locally only if that call
            // succeeds, so any other exception propagates and leaves the item in place.
            Sources.of(account).archive(context, account, Inbound.msgOf(item));
        } catch (UnsupportedOperationException e) {
            // An UnsupportedOperationException is rethrown as a plain Exception, with a default
            // message when it carries none.
            throw new Exception(e.getMessage() != null ? e.getMessage()
                    : "This can't be archived from the phone.");
        }
        Inbox.remove(context, id);
        Store.log("archived " + id);
    }

    /** Clears the spaces of every item in the item's thread. */
    private static Object setSpaces(Context context, String id) {
        JSONObject item = Inbox.load(context, id);
        // For an unknown id the method returns NULL and clears nothing.
        if (item == null) return NULL;
        for (JSONObject peer : Inbox.thread(context, item.optString("thread")))
            Inbox.setSpaces(context, peer.optString("id"), new JSONArray());
        // The item itself is cleared again here, so the method returns what Inbox.setSpaces gives
        // for it, or NULL when that is null.
        return orNull(Inbox.setSpaces(context, id, new JSONArray()));
    }

}
