package io.jalberen.app.pilot;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account list, kept in one file.
 *
 * What an account looks like on the wire is:
 * {@code {id,kind,name,address,<source settings>,state:{checked,error,unread}}}.
 */
public final class Accounts {
  private static final String FILE = "accounts.json";

  private Accounts() {}

  /** Every field on an account that is not a source setting. Kept out of {@code settings}. */
  private static final Set<String> OWN =
      Set.of("id", "kind", "name", "address", "state");

  /**
   * An account off the wire: the source settings are whatever the object has left over, so a
   * source that grows a setting needs no change here.
   */
  static Account parse(JSONObject m) {
    var a = new Account();
    a.id = Store.str(m, "id");
    a.kind = Store.str(m, "kind");
    a.name = Store.str(m, "name");
    a.address = Store.str(m, "address");
    var state = Store.obj(m, "state");
    a.checked = state.optLong("checked");
    a.error = Store.str(state, "error");
    a.unread = state.optInt("unread");
    a.settings = new JSONObject();
    var it = m.keys();
    while (it.hasNext()) {
      var k = it.next();
      // Anything not in OWN becomes a setting, including the "added" stamp that all() sorts by.
      if (!OWN.contains(k)) Store.put(a.settings, k, m.opt(k));
    }
    return a;
  }

  /**
   * And back out: settings first, then the identity over them. {@code state}
   * comes back as an object too.
   */
  static JSONObject flat(Account a) {
    // Settings go in first so the identity fields below overwrite any setting that shares their
    // name.
    var m = Store.copy(a.settings == null ? new JSONObject() : a.settings);
    Store.put(m, "id", a.id);
    Store.put(m, "kind", a.kind);
    Store.put(m, "name", a.name);
    Store.put(m, "address", a.address);
    Store.put(m, "state", Store.o("checked", a.checked, "error", a.error == null ? "" : a.error,
                                  "unread", a.unread));
    return m;
  }

  private static List<JSONObject> items(Context ctx) {
    return Store.list(Store.arr(Store.read(ctx, FILE), "items"));
  }

  private static void write(Context ctx, List<JSONObject> accounts) {
    Store.write(ctx, FILE, Store.o("items", new JSONArray(accounts)));
  }

  /** Every account, in the order they were connected. */
  public static List<Account> all(Context ctx) {
    var out = new ArrayList<Account>();
    synchronized (Store.LOCK) {
      for (var m : items(ctx)) out.add(parse(m));
    }
    // An account without "added" sorts as 0, ahead of the rest. The sort is stable, so ties keep
    // their order in the file.
    out.sort((x, y) -> Long.compare(x.settings.optLong("added"), y.settings.optLong("added")));
    return out;
  }

  /** One account, or null. */
  public static Account get(Context ctx, String id) {
    if (id == null || id.isEmpty()) return null;
    // Reads and parses the whole file on every call.
    for (var a : all(ctx)) if (a.id.equals(id)) return a;
    return null;
  }

  static List<String> ids(Context ctx) {
    var out = new ArrayList<String>();
    for (var a : all(ctx)) out.add(a.id);
    return out;
  }

  /** Connect an account, which is then added or, with its {@code id}, edited. */
  public static Account save(Context ctx, Account a) {
    synchronized (Store.LOCK) {
      a.name = a.name == null ? "" : a.name.trim();
      if (a.kind == null || a.kind.isEmpty()) a.kind = "mail";
      a.address = a.address == null ? "" : a.address.trim();
      if (Inbox.isMail(a.kind)) a.address = a.address.toLowerCase();
      if (a.settings == null) a.settings = new JSONObject();
      if (a.name.isEmpty() && Inbox.isMail(a.kind)) {
        // Name it after its domain.
        var dom = a.address.contains("@") ? a.address.substring(a.address.indexOf('@') + 1) : "Mail";
        a.name = dom.contains(".") ? dom.substring(0, dom.indexOf('.')) : dom;
      }
      // A new id is "acc-" followed by Store.newId() with its dashes removed.
      if (a.id == null || a.id.isEmpty()) a.id = "acc-" + Store.newId().replace("-", "");
      // Stamped only when missing, so an edit whose settings still carry "added" keeps its place
      // in the order.
      if (a.settings.optLong("added") == 0) Store.put(a.settings, "added", Store.now());
      var list = items(ctx);
      boolean replaced = false;
      // There is no break: every stored entry with this id is replaced.
      for (int i = 0; i < list.size(); i++) if (Store.str(list.get(i), "id").equals(a.id)) {
        // Keep what we have already learned (when it was last checked, how much is unread).
        var prev = parse(list.get(i));
        // The stored check results win over whatever the caller set on these fields.
        a.checked = prev.checked;
        a.error = prev.error;
        a.unread = prev.unread;
        list.set(i, flat(a));
        replaced = true;
      }
      if (!replaced) list.add(flat(a));
      write(ctx, list);
      // Returns a fresh parse of what was written, not the caller's object.
      return parse(flat(a));
    }
  }

  /**
   * Disconnect one account: it goes from the list, its messages and Pilot state go
   * with it, and then its secret.
   */
  public static void remove(Context ctx, String id) {
    synchronized (Store.LOCK) {
      var list = items(ctx);
      // An unknown id removes nothing, but the file is still rewritten and the inbox and Pilot
      // cleanup still run.
      list.removeIf(m -> Store.str(m, "id").equals(id));
      write(ctx, list);
      Inbox.removeAccount(ctx, id);
      Pilot.dropAccount(ctx, id);
    }
    // Done outside the lock. A failure here is ignored, and the account stays removed.
    try { Secrets.remove(ctx, "mail:" + id); } catch (Exception ignored) {}
  }

  /** Note what a check found. */
  public static void setState(Context ctx, String id, long checked, String error, int unread) {
    Account changed = null;
    synchronized (Store.LOCK) {
      var list = items(ctx);
      for (int i = 0; i < list.size(); i++) {
        if (Store.str(list.get(i), "id").equals(id)) {
          var a = parse(list.get(i));
          a.checked = checked;
          a.error = error == null ? "" : error;
          a.unread = unread;
          list.set(i, flat(a));
          changed = a;
        }
      }
      // Unknown id: nothing is written and no event is sent.
      if (changed == null) return;
      write(ctx, list);
    }
    // Sent after every check, even one that found nothing new.
    Events.emit("account", Store.o("id", id, "state", state(ctx, changed)));
  }

  /** The state block every account view carries, kept to one definition. */
  static JSONObject state(Context ctx, Account a) {
    // unread is counted from the inbox, not taken from the stored count.
    return Store.o("checked", a.checked, "error", a.error == null ? "" : a.error,
                   "unread", Inbox.unread(ctx, a.id));
  }

  /** An account as the dashboard shows it, with whether its secret is set. */
  static JSONObject view(Context ctx, Account a) {
    var m = flat(a);
    Store.put(m, "state", state(ctx, a));
    boolean secretSet = false;
    try {
      // A Secrets failure counts as no secret set.
      if (Secrets.get(ctx, "mail:" + a.id) != null) secretSet = true;
    } catch (Exception ignored) {}
    Store.put(m, "secret_set", secretSet);
    var services = new JSONArray();
    // Each account lists exactly one service: "sms" gives Texts, a mail kind gives Mail, and any
    // other kind gives Chats.
    if (a.kind.equals("sms")) services.put("Texts");
    else if (Inbox.isMail(a.kind)) services.put("Mail");
    else services.put("Chats");
    Store.put(m, "services", services);
    return m;
  }
}
