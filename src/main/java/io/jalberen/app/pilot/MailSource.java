/*
 * Connects mail accounts to the app as a Source. It reads over IMAP, sends over SMTP, and hands
 * accounts of kind "microsoft" to Graph. The command ops set accounts up: testing, saving,
 * forgetting and OAuth sign-in. Poll, thread, reply, draft, setRead and archive work on messages,
 * each opening a short-lived Box that logs in, looks up folders and logs out in a finally block.
 * Per-account state lives in three places: the secret in Secrets under key(id), a JSON cursor in
 * private preferences holding each folder's UIDVALIDITY and highest UID plus a learnt name, and
 * the static WAIT backoff map. Messages carry their folder and "validity:uid" in headers so later
 * actions can find them on the server again.
 */
package io.jalberen.app.pilot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mail over IMAP to read and SMTP to send, or Microsoft Graph for Microsoft accounts.
 */
public final class MailSource implements Source {
  /**
   * Header keys written into Msg.headers. FOLDER holds the folder name and UID holds
   * "validity:uid", both read back by withMessage and uidOf.
   */
  static final String UID = "X-Jalberen-Uid", FOLDER = "X-Jalberen-Folder", GRAPH_ID = "X-Jalberen-Graph";
  /**
   * PEEK keeps the fetch from setting the \Seen flag. The listed fields are the ones msgOf reads
   * or keeps.
   */
  private static final String HEAD = "BODY.PEEK[HEADER.FIELDS (FROM TO CC SUBJECT DATE MESSAGE-ID IN-REPLY-TO REFERENCES LIST-UNSUBSCRIBE PRECEDENCE AUTO-SUBMITTED)]";
  /**
   * Maps an account id to {deadline in epoch millis, last wait in seconds}. Only poll writes it;
   * save, forget and addMicrosoft clear it so that changed settings are tried at once.
   */
  private static final Map<String, long[]> WAIT = new ConcurrentHashMap<>();
  /**
   * Holds one monitor per account id, created on first use and never removed, so polls of the same
   * account run one at a time.
   */
  private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();
  /**
   * FIRST caps how many messages a first look at a folder reads. TEXT_CAP is 204800 bytes, the
   * most of a text part fetched per message.
   */
  private static final int FIRST = 50, TEXT_CAP = 200 * 1024;

  static String key(String account) { return "mail:" + account; }

  /**
   * A null or missing "secret" is passed on as Java null, meaning "use or keep the saved one". Ops
   * not listed here return NOT_MINE.
   */
  @Override public Object command(Context context, String op, JSONObject in) throws Exception {
    switch (op) {
      case "presets": return Presets.table();
      case "autoconfig": return Presets.autoconfig(in.optString("domain"));
      case "test_account": return test(context, in.optJSONObject("account"),
          in.isNull("secret") ? null : in.optString("secret"));
      case "save_account": return save(context, in.optJSONObject("account"),
          in.isNull("secret") ? null : in.optString("secret"));
      // Forgetting clears the secret, the cursor and the backoff, but the account record itself is
      // not touched here.
      case "forget_account":
        String id = in.optString("id");
        Secrets.remove(context, key(id));
        prefs(context).edit().remove("cursor:" + id).apply();
        WAIT.remove(id);
        return JSONObject.NULL;
      case "oauth_start":
        String provider = in.optString("provider");
        if (!provider.equals("google") && !provider.equals("microsoft"))
          throw new Exception("There's no sign-in for " + provider + ".");
        return OAuth.signIn(context, provider, in.optString("address", "").trim()).json();
      case "mail_ready": return new JSONObject()
          .put("google", OAuth.ready("google")).put("microsoft", OAuth.ready("microsoft"));
      case "add_microsoft_account": return addMicrosoft(context);
      default: return NOT_MINE;
    }
  }

  /** Logs in and checks sending; a failure comes back as an error message instead of being thrown. */
  private static JSONObject test(Context context, JSONObject in, String secretGiven) throws JSONException {
    try {
      if (in == null) throw new Exception("No account came with the request.");
      Account account = fromJson(in);
      withPreset(account);
      String secret = secretGiven != null && !secretGiven.trim().isEmpty()
          ? (auth(account).equals("password") ? secretGiven.replaceAll("\\s+", "") : secretGiven.trim())
          : secretOf(context, account);
      Box box = new Box(context, account, secret);
      Imap imap = box.login();
      try { imap.select("INBOX"); } finally { imap.logout(); }
      try { box.smtpCheck(); }
      catch (Exception e) { throw new Exception("Reading works, sending does not: " + plain(e)); }
      return new JSONObject().put("ok", true);
    } catch (Exception e) {
      return new JSONObject().put("ok", false).put("error", plain(e));
    }
  }

  private static JSONObject save(Context context, JSONObject in, String secretGiven) throws Exception {
    if (in == null) throw new Exception("No account came with the request.");
    Account account = fromJson(in);
    withPreset(account);
    // withPreset runs before these checks so a chosen preset can supply the servers that the host
    // check needs.
    if (!account.address.contains("@")) throw new Exception("That does not look like an address.");
    if (host(account, "imap").isEmpty() || host(account, "smtp").isEmpty())
      throw new Exception("Mail servers are missing. Pick a known provider or fill them in under Servers.");
    if (account.name.isEmpty()) {
      String domain = account.address.substring(account.address.indexOf('@') + 1);
      account.name = domain.contains(".") ? domain.substring(0, domain.indexOf('.')) : "Mail";
    }
    // fromJson carries no state, so an existing account keeps its checked time, error and unread
    // count. A new one is stamped with "added" in epoch seconds unless the request already had a
    // value.
    Account old = account.id.isEmpty() ? null : Accounts.get(context, account.id);
    if (old != null) { account.checked = old.checked; account.error = old.error; account.unread = old.unread; }
    else if (account.settings.optLong("added", 0) == 0) account.settings.put("added", System.currentTimeMillis() / 1000);
    Account saved = Accounts.save(context, account);
    // A null secret leaves the stored one alone, and so does one that is blank after normalising.
    // A password "abcd efgh ijkl" is stored as "abcdefghijkl".
    if (secretGiven != null) {
      // Passwords lose all whitespace; other secrets are only trimmed.
      String secret = auth(saved).equals("password") ? secretGiven.replaceAll("\\s+", "") : secretGiven.trim();
      if (!secret.isEmpty()) Secrets.put(context, key(saved.id), secret);
    }
    WAIT.remove(saved.id);
    return view(context, saved);
  }

  /** Signs in to Graph and saves the Microsoft account, reusing an existing one. */
  private static JSONObject addMicrosoft(Context context) throws Exception {
    OAuth.Tokens grant;
    try {
      grant = OAuth.signIn(context, "graph", "");
    } catch (Exception e) {
      // Work accounts may need an admin's consent — say so instead of printing microsoft's text.
      String m = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
      // The error text is lowercased and searched for consent markers; any other sign-in error is
      // rethrown unchanged.
      if (m.contains("aadsts90094") || m.contains("admin") || m.contains("consent"))
        throw new Exception("Your organisation needs an admin to approve Jalberen once. Send them this link: "
            + OAuth.adminLink());
      throw e;
    }
    Account account = null;
    // The first stored account of kind "microsoft" is reused, so signing in again updates it
    // rather than adding a second one.
    for (Account a : Accounts.all(context)) if (a.kind.equals("microsoft")) { account = a; break; }
    if (account == null) {
      account = new Account();
      account.kind = "microsoft";
      account.name = "Microsoft";
      account.settings.put("auth", "graph").put("sent_copy", "auto").put("added", System.currentTimeMillis() / 1000);
    }
    // The granted scopes replace whatever was stored, and the new refresh token replaces the old
    // secret.
    account.settings.put("scopes", new JSONArray(grant.scopes));
    Account saved = Accounts.save(context, account);
    Secrets.put(context, key(saved.id), grant.refresh);
    WAIT.remove(saved.id);
    // The address is looked up only after the account and token are saved. If this lookup throws,
    // the account stays saved with its previous address.
    String address = Graph.addressOf(new Graph(context, saved).me());
    if (!address.isEmpty() && !address.equals(saved.address)) {
      saved.address = address;
      saved = Accounts.save(context, saved);
    }
    return view(context, saved);
  }

  static Account fromJson(JSONObject in) throws JSONException {
    Account a = new Account();
    // The kind defaults to "mail", and the address is trimmed and lowercased so comparisons with
    // From addresses can ignore case. Only the listed fields are copied into settings, and null
    // ones are skipped.
    a.id = Graph.s(in, "id"); a.kind = Graph.s(in, "kind").isEmpty() ? "mail" : Graph.s(in, "kind");
    a.name = Graph.s(in, "name").trim(); a.address = Graph.s(in, "address").trim().toLowerCase(Locale.ROOT);
    for (String field : new String[]{"preset", "imap", "smtp", "auth", "sent_copy", "workspaces", "scopes", "added"}) {
      if (in.has(field) && !in.isNull(field)) a.settings.put(field, in.get(field));
    }
    return a;
  }

  /** The account's settings and state; only whether a secret is saved, never the secret itself. */
  public static JSONObject view(Context context, Account a) throws JSONException {
    // Settings are copied first, so the fixed fields written after them win over any settings key
    // with the same name.
    JSONObject out = new JSONObject();
    for (Iterator<String> it = a.settings.keys(); it.hasNext(); ) {
      String k = it.next();
      out.put(k, a.settings.get(k));
    }
    out.put("id", a.id).put("kind", a.kind).put("name", a.name).put("address", a.address);
    out.put("state", new JSONObject().put("checked", a.checked).put("error", a.error)
        .put("unread", a.unread));
    out.put("secret_set", Secrets.get(context, key(a.id)) != null)
        .put("services", new JSONArray().put("Mail"));
    return out;
  }

  /** A preset fills in whatever the person did not type. */
  private static void withPreset(Account a) throws JSONException {
    String preset = Graph.s(a.settings, "preset");
    // Only empty values are filled from the preset, and "custom" skips the preset entirely. The
    // defaults below apply whatever the preset was.
    if (!preset.isEmpty() && !preset.equals("custom")) {
      JSONObject p = Presets.preset(preset);
      if (host(a, "imap").isEmpty()) a.settings.put("imap", p.getJSONObject("imap"));
      if (host(a, "smtp").isEmpty()) a.settings.put("smtp", p.getJSONObject("smtp"));
      if (auth(a).isEmpty()) a.settings.put("auth", p.getString("auth"));
    }
    if (auth(a).isEmpty()) a.settings.put("auth", "password");
    if (Graph.s(a.settings, "sent_copy").isEmpty()) a.settings.put("sent_copy", "append");
  }

  private static String host(Account a, String where) {
    JSONObject server = a.settings.optJSONObject(where);
    return server == null ? "" : Graph.s(server, "host").trim();
  }

  private static String auth(Account a) { return Graph.s(a.settings, "auth"); }

  /** The saved password or refresh token, or "" when there is none. */
  private static String secretOf(Context context, Account a) {
    // An unsaved account has an empty id, so it has no saved secret.
    String secret = a.id.isEmpty() ? null : Secrets.get(context, key(a.id));
    return secret == null ? "" : secret;
  }

  private static boolean graph(Account a) { return a.kind.equals("microsoft"); }

  @Override public List<Msg> poll(Context context, Account account) throws Exception {
    synchronized (lock(account.id)) {
      List<Msg> out = new ArrayList<>();
      List<Msg> backlog = new ArrayList<>();
      long[] wait = WAIT.get(account.id);
      // While backing off, the poll fails again with the error it had and does not contact the server.
      if (wait != null && System.currentTimeMillis() < wait[0]) throw new Exception(account.error);
      JSONObject cursor = cursor(context, account.id);
      try {
        int unread = graph(account)
            ? new Graph(context, account).poll(cursor, backlog, out)
            : pollImap(context, account, cursor, backlog, out);
        // Both lists end up oldest first, which also means the newest qualifying message is the
        // last to set the learnt name.
        byTime(backlog); byTime(out);
        // Your own messages are how your name is learnt, and a name learnt is worth keeping.
        for (List<Msg> both : List.of(backlog, out)) for (Msg m : both) {
          if (m.mine && realName(m)) cursor.put("name", m.fromName);
        }
        // Messages from a first look are marked seen rather than returned.
        for (Msg heard : backlog) Inbound.seen(context, heard);
        // The cursor is persisted only on success. After a failure, the next poll starts again
        // from the last saved position.
        prefs(context).edit().putString("cursor:" + account.id, cursor.toString()).apply();
        // The checked time is stored in epoch seconds, and the empty string clears any previous
        // error.
        Accounts.setState(context, account.id, System.currentTimeMillis() / 1000, "", unread);
        WAIT.remove(account.id);
        return out;
      } catch (Exception e) {
        String why = plain(e);
        Accounts.setState(context, account.id, account.checked, why, account.unread);
        // Back off: a day when the account needs attention, otherwise doubling from a minute up to fifteen.
        long waitS = needsAttention(why) ? 24 * 3600
            : (wait == null ? 60 : Math.min(wait[1] * 2, 15 * 60));
        WAIT.put(account.id, new long[]{System.currentTimeMillis() + waitS * 1000, waitS});
        throw new Exception(why);
      }
    }
  }

  /**
   * Reads INBOX and the Sent folder from where the cursor left off, and returns the unread count of INBOX.
   *
   * A first look at a folder, or one whose UIDVALIDITY changed, reads only its last {@value #FIRST}
   * messages into {@code backlog}; later looks put new messages into {@code fresh}.
   */
  private static int pollImap(Context context, Account account, JSONObject cursor,
                              List<Msg> backlog, List<Msg> fresh) throws Exception {
    Box box = new Box(context, account, secretOf(context, account));
    Imap imap = box.login();
    int unread = 0;
    try {
      JSONObject folders = cursor.optJSONObject("folders");
      // The cursor's "folders" object maps a folder name to [UIDVALIDITY, highest UID seen].
      if (folders == null) { folders = new JSONObject(); cursor.put("folders", folders); }
      List<String> wanted = new ArrayList<>();
      wanted.add("INBOX");
      String sentFolder = box.sent(imap);
      if (sentFolder != null) wanted.add(sentFolder);
      for (String folder : wanted) {
        // Every folder other than INBOX in this list is the Sent folder, so its messages are
        // marked as sent.
        boolean isSent = !folder.equals("INBOX");
        long validity = imap.select(folder);
        JSONArray state = folders.optJSONArray(folder);
        long lastUid = state == null ? 0 : state.optLong(1);
        // A missing state or a changed UIDVALIDITY means the stored UIDs no longer apply, so the
        // folder is read afresh.
        boolean first = state == null || state.optLong(0) != validity;
        List<Long> uids;
        if (first) {
          List<Long> everything = imap.uidSearch("ALL");
          // Only the last FIRST UIDs of the ALL search are taken: 130 UIDs give entries 80 to 129.
          uids = everything.subList(Math.max(0, everything.size() - FIRST), everything.size());
        } else {
          uids = new ArrayList<>();
          // In IMAP, "n:*" always matches the highest UID even when that UID is below n. With
          // lastUid 120 and nothing new, "UID 121:*" returns 120, and the filter drops it.
          for (long uid : imap.uidSearch("UID " + (lastUid + 1) + ":*")) if (uid > lastUid) uids.add(uid);
        }
        // On a first look the mark starts at 0, so the stored mark is the highest UID actually
        // fetched; otherwise it never moves backwards.
        long highest = first ? 0 : lastUid;
        for (Msg m : fetch(imap, account, folder, validity, isSent, uids)) {
          highest = Math.max(highest, uidOf(m));
          (first ? backlog : fresh).add(m);
        }
        // Counted after the INBOX select, by searching for messages without the \Seen flag.
        if (folder.equals("INBOX")) unread = imap.uidSearch("UNSEEN").size();
        folders.put(folder, new JSONArray().put(validity).put(highest));
      }
    } finally {
      imap.logout();
    }
    return unread;
  }

  /** Headers in batches of 40, then each message's text part. */
  private static List<Msg> fetch(Imap imap, Account account, String folder, long validity,
                                 boolean isSent, List<Long> uids) throws Exception {
    List<Msg> out = new ArrayList<>();
    // UIDs go in comma-joined groups of 40, so 95 UIDs make requests of 40, 40 and 15.
    for (int start = 0; start < uids.size(); start += 40) {
      StringBuilder set = new StringBuilder();
      for (long uid : uids.subList(start, Math.min(uids.size(), start + 40))) {
        if (set.length() > 0) set.append(',');
        set.append(uid);
      }
      for (Map<String, byte[]> item : MailText.parseFetch(imap.uidFetch(set.toString(),
          "UID FLAGS INTERNALDATE BODYSTRUCTURE " + HEAD))) {
        Msg m = msgOf(account, folder, validity, isSent, item);
        if (m == null) continue;
        byte[] bs = item.get("BODYSTRUCTURE");
        // The body structure is decoded as Latin-1 so each byte maps to one char for the parser. A
        // missing one becomes an empty string.
        MailText.Part part = MailText.textPart(MailText.structure(bs == null ? "" : new String(bs, MailText.LATIN1)));
        if (part != null) {
          // Each text part costs one more round trip per message.
          try { m.text = textOf(imap, uidOf(m), part); } catch (Exception ignored) {
            // The message is kept without its text.
          }
        }
        out.add(m);
      }
    }
    return out;
  }

  private static Msg msgOf(Account account, String folder, long validity, boolean isSent,
                           Map<String, byte[]> item) {
    long uid = 0;
    // An item without a positive UID is dropped by the caller, since later actions locate messages
    // by UID.
    if (item.containsKey("UID")) uid = MailText.toInt(new String(item.get("UID"), MailText.LATIN1));
    if (uid <= 0) return null;
    String raw = "";
    for (Map.Entry<String, byte[]> e : item.entrySet()) {
      // The header-fields item is keyed by a name starting with HEADER; if more than one entry
      // matches, the last one wins.
      if (e.getKey().startsWith("HEADER")) raw = new String(e.getValue(), MailText.UTF8);
    }
    List<String[]> headers = MailText.headers(raw);
    List<String> ids = MailText.msgIds(MailText.header(headers, "message-id"));
    Msg m = new Msg();
    m.account = account.id;
    // Without a Message-ID, the id becomes "account-folder-uid", for example "7-INBOX-57". Such
    // ids contain no "@", which thread, Out and withMessage check for.
    m.id = ids.isEmpty() ? account.id + "-" + folder + "-" + uid : ids.get(0);
    m.thread = MailText.threadKey("<" + m.id + ">", MailText.header(headers, "in-reply-to"),
        MailText.header(headers, "references"));
    List<String[]> from = MailText.addresses(MailText.header(headers, "from"));
    if (!from.isEmpty()) { m.fromName = from.get(0)[0]; m.fromAddr = from.get(0)[1]; }
    for (String field : new String[]{"to", "cc"}) {
      for (String[] addr : MailText.addresses(MailText.header(headers, field))) m.to.add(addr[1]);
    }
    m.subject = MailText.decodeHeader(MailText.header(headers, "subject"));
    long at = MailText.parseDate(MailText.header(headers, "date"));
    // When there is no usable Date header, the server's INTERNALDATE is used. Seconds are turned
    // into the millis that byTime compares.
    if (at == 0 && item.containsKey("INTERNALDATE")) {
      at = MailText.parseInternalDate(new String(item.get("INTERNALDATE"), MailText.LATIN1));
    }
    m.at = at * 1000;
    // A message counts as your own when it was found in Sent or its From address matches the
    // account address in any case.
    m.mine = isSent || (!m.fromAddr.isEmpty() && m.fromAddr.equalsIgnoreCase(account.address));
    // Group means more than one address across To and Cc together.
    m.group = m.to.size() > 1;
    m.app = account.address;
    // Headers kept on the message for use after the fetch.
    for (String[] keep : new String[][]{{"list-unsubscribe", "List-Unsubscribe"},
        {"precedence", "Precedence"}, {"auto-submitted", "Auto-Submitted"},
        {"message-id", "Message-ID"}, {"in-reply-to", "In-Reply-To"}, {"references", "References"}}) {
      String value = MailText.header(headers, keep[0]);
      if (!value.isEmpty()) m.headers.put(keep[1], value);
    }
    m.headers.put(FOLDER, folder);
    m.headers.put(UID, validity + ":" + uid);
    return m;
  }

  /** Fetches and decodes one text part, building its MIME header from the body structure when the server sends none. */
  private static String textOf(Imap imap, long uid, MailText.Part part) throws Exception {
    // For part "1.2" this requests "BODY.PEEK[1.2.MIME] BODY.PEEK[1.2]<0.204800>", meaning the
    // part's header and at most the first 204800 bytes of its body.
    String fetch = "BODY.PEEK[" + part.num + ".MIME] BODY.PEEK[" + part.num + "]<0." + TEXT_CAP + ">";
    String mime = "";
    byte[] body = new byte[0];
    for (Map<String, byte[]> item : MailText.parseFetch(imap.uidFetch(String.valueOf(uid), fetch))) {
      for (Map.Entry<String, byte[]> e : item.entrySet()) {
        if (e.getKey().endsWith(".MIME")) mime = new String(e.getValue(), MailText.LATIN1);
        else if (e.getKey().equals(part.num)) body = e.getValue();
      }
    }
    // The substitute header uses the body structure's type and transfer encoding, with UTF-8 when
    // no charset was given, so the body still decodes.
    if (mime.trim().isEmpty()) mime = "Content-Type: " + part.mime + "; charset=" +
        (part.charset.isEmpty() ? "UTF-8" : part.charset) + "\r\nContent-Transfer-Encoding: " + part.encoding + "\r\n";
    return MailText.textOf(mime, body).replaceAll("\\s+$", "");
  }

  /** The whole conversation, not the part the inbox happens to hold. */
  @Override public List<Msg> thread(Context context, Account account, Msg msg, int count) throws Exception {
    if (graph(account)) return new Graph(context, account).thread(msg, count);
    List<Msg> out = new ArrayList<>();
    // A thread key without "@" has no Message-ID to search by, so the conversation is just this
    // message.
    if (!msg.thread.contains("@")) { out.add(msg); return out; }
    Box box = new Box(context, account, secretOf(context, account));
    Imap imap = box.login();
    try {
      List<String> folders = new ArrayList<>();
      folders.add("INBOX");
      String sent = box.sent(imap);
      if (sent != null) folders.add(sent);
      String q = Imap.quote(msg.thread);
      for (String folder : folders) {
        long validity = imap.select(folder);
        // Matches messages that have the key as their own Message-ID or name it in References or
        // In-Reply-To. Each folder contributes at most its last count UIDs.
        List<Long> uids = imap.uidSearch("OR OR HEADER Message-ID " + q + " HEADER References " + q
            + " HEADER In-Reply-To " + q);
        out.addAll(fetch(imap, account, folder, validity, !folder.equals("INBOX"),
            uids.subList(Math.max(0, uids.size() - count), uids.size())));
      }
    } finally {
      imap.logout();
    }
    byTime(out);
    List<Msg> unique = new ArrayList<>();
    for (Msg m : out) {
      boolean dup = false;
      // After sorting, the first copy of an id is kept. A message found in both INBOX and Sent
      // therefore appears once, and then only the last count remain.
      for (Msg u : unique) dup |= u.id.equals(m.id);
      if (!dup) unique.add(m);
    }
    return unique.subList(Math.max(0, unique.size() - count), unique.size());
  }

  @Override public void reply(Context context, Account account, Msg msg, String text) throws Exception {
    Out out = new Out(context, account, msg, text);
    // draft passes true where reply passes false.
    if (graph(account)) { new Graph(context, account).send(msg, out.to, out.subject, out.text, false); return; }
    Box box = new Box(context, account, secretOf(context, account));
    // The raw message is composed once, so the copy appended to Sent has the same bytes and
    // Message-ID as the one sent.
    String raw = out.raw(account);
    List<String> addrs = new ArrayList<>();
    for (String[] who : out.to) addrs.add(who[1]);
    box.send(addrs, raw);
    // Only "append" copies to Sent here. withPreset defaults mail accounts to it, while Microsoft
    // accounts get "auto".
    if (Graph.s(account.settings, "sent_copy").equals("append")) {
      try {
        Imap imap = box.login();
        try {
          String sent = box.sent(imap);
          if (sent != null) imap.append(sent, "(\\Seen)", raw.getBytes(MailText.UTF8));
        } finally {
          imap.logout();
        }
      } catch (Exception ignored) {
        // The message is already sent; a missing copy in Sent is not a failure to report.
      }
    }
  }

  @Override public void draft(Context context, Account account, Msg msg, String text) throws Exception {
    Out out = new Out(context, account, msg, text);
    if (graph(account)) { new Graph(context, account).send(msg, out.to, out.subject, out.text, true); return; }
    Box box = new Box(context, account, secretOf(context, account));
    Imap imap = box.login();
    try {
      String drafts = box.drafts(imap);
      if (drafts == null) throw new Exception("This account has no Drafts folder.");
      imap.append(drafts, "(\\Draft)", out.raw(account).getBytes(MailText.UTF8));
    } finally {
      imap.logout();
    }
  }

  @Override public void setRead(Context context, Account account, Msg msg, boolean read) throws Exception {
    if (graph(account)) { new Graph(context, account).setRead(msg, read); return; }
    // .SILENT asks the server not to send back the updated flags.
    withMessage(context, account, msg, (box, imap, uid) ->
        imap.store(uid, read ? "+FLAGS.SILENT (\\Seen)" : "-FLAGS.SILENT (\\Seen)"));
  }

  @Override public void archive(Context context, Account account, Msg msg) throws Exception {
    if (graph(account)) { new Graph(context, account).archive(msg); return; }
    withMessage(context, account, msg, (box, imap, uid) -> {
      // Other servers get the message moved to an Archive folder, which is created when none
      // exists.
      if (box.gmail()) imap.deleteExpunge(uid); // on Gmail, removing the message from the folder is the archive.
      else imap.uidMove(uid, box.archive(imap));
    });
  }

  private interface OnMessage { void run(Box box, Imap imap, long uid) throws Exception; }

  private static void withMessage(Context context, Account account, Msg msg, OnMessage op) throws Exception {
    Box box = new Box(context, account, secretOf(context, account));
    Imap imap = box.login();
    try {
      // Without a FOLDER header the message is looked for in INBOX.
      String folder = msg.headers.containsKey(FOLDER) ? msg.headers.get(FOLDER) : "INBOX";
      long validity = imap.select(folder);
      String[] uv = String.valueOf(msg.headers.get(UID)).split(":");
      // The stored UID is trusted only when its validity matches the folder's current one:
      // "1700:57" against validity 1700 gives UID 57. A missing header becomes "null", which gives
      // 0 and falls through to the search.
      long uid = uv.length == 2 && uv[0].equals(String.valueOf(validity)) ? MailText.toInt(uv[1]) : 0;
      if (uid <= 0 && msg.id.contains("@")) {
        List<Long> found = imap.uidSearch("HEADER Message-ID " + Imap.quote(msg.id));
        // When several messages share the Message-ID, the highest UID is taken.
        if (!found.isEmpty()) uid = found.get(found.size() - 1);
      }
      if (uid <= 0) throw new Exception("This message isn't in " + folder + " any more.");
      op.run(box, imap, uid);
    } finally {
      imap.logout();
    }
  }

  /** Everything an outbound message needs that is not in {@code msg} itself. */
  private static final class Out {
    final List<String[]> to = new ArrayList<>();
    final String subject, text;
    final String inReplyTo;
    final List<String> refs;
    final String fromName;

    Out(Context context, Account account, Msg msg, String text) {
      // Replying to your own message goes to its original recipients minus your address, with
      // blank names; otherwise it goes back to the sender.
      if (msg.mine) {
        for (String addr : msg.to) if (!addr.equalsIgnoreCase(account.address)) to.add(new String[]{"", addr});
      } else {
        to.add(new String[]{msg.fromName, msg.fromAddr});
      }
      subject = MailText.replySubject(msg.subject);
      // Trailing whitespace of the reply is removed before a blank line and the quoted original.
      this.text = text.replaceAll("\\s+$", "") + "\n\n" + MailText.quoted(msg);
      // A fallback id without "@" is no real Message-ID, so it gets no In-Reply-To and is not
      // added to References.
      inReplyTo = msg.id.contains("@") ? MailText.bare(msg.id) : "";
      refs = new ArrayList<>(MailText.msgIds(String.valueOf(msg.headers.get("References"))));
      if (!inReplyTo.isEmpty()) refs.add(inReplyTo);
      fromName = ownName(context, account.id);
    }

    String raw(Account account) {
      // Each call makes a new Message-ID and sends no Cc, so callers that need the same message
      // twice compose it once.
      return MailText.compose(fromName, account.address, to, new ArrayList<>(), subject, text,
          MailText.newMessageId(account.address), inReplyTo, refs);
    }
  }

  /**
   * Lives for one operation. The access token and the folder list are cached only for that
   * lifetime.
   */
  private static final class Box {
    final Context context;
    final Account account;
    final String secret, auth;
    String token;
    List<String[]> folders;

    Box(Context context, Account account, String secret) {
      this.context = context;
      this.account = account;
      this.secret = secret == null ? "" : secret;
      this.auth = MailSource.auth(account);
    }

    /**
     * Any auth other than "password" counts as OAuth, and the secret is then a refresh token.
     */
    boolean oauth() { return !auth.equals("password"); }

    boolean gmail() {
      return Graph.s(account.settings, "preset").equals("gmail")
          || host(account, "imap").equalsIgnoreCase("imap.gmail.com");
    }

    /** The password, or an OAuth access token refreshed on demand; a new refresh token is saved. */
    String pass(boolean refresh) throws Exception {
      if (!oauth()) {
        if (secret.isEmpty()) throw new Exception("No password saved for this account. Add it in Settings.");
        return secret;
      }
      // Only google and microsoft tokens can be refreshed; any other value fails with a message
      // that needsAttention recognises.
      if (!auth.equals("google") && !auth.equals("microsoft"))
        throw new Exception("This account signs in a way the phone doesn't know (" + auth + ").");
      if (!refresh && token != null) return token;
      if (secret.isEmpty()) throw new Exception("Not signed in. Open Settings and sign in again.");
      String key = MailSource.key(account.id);
      // A rotated refresh token is stored only for a saved account. Testing an unsaved account
      // keeps the new token for this Box alone.
      return token = OAuth.accessToken(auth, secret, refresh, fresh -> {
        if (!account.id.isEmpty()) Secrets.put(context, key, fresh);
      });
    }

    Imap login() throws Exception {
      String host = host(account, "imap");
      if (host.isEmpty()) throw new Exception("This account has no mail server set. Edit it in Settings.");
      // The "imap" object exists here because the host check above found a non-empty host in it.
      // The port defaults to 993.
      int port = account.settings.optJSONObject("imap").optInt("port", 993);
      try {
        return Imap.connect(host, port, account.address, pass(false), oauth());
      } catch (Exception e) {
        // A rejected token gets one retry with a freshly refreshed one.
        if (!oauth() || !String.valueOf(e.getMessage()).contains("refused the login")) throw e;
        try { return Imap.connect(host, port, account.address, pass(true), true); }
        catch (Exception again) { throw signInAgain(again); }
      }
    }

    void smtpCheck() throws Exception {
      JSONObject smtp = account.settings.optJSONObject("smtp");
      try {
        // The port defaults to 465, and STARTTLS is used only when set.
        Smtp.check(Graph.s(smtp, "host"), smtp.optInt("port", 465), smtp.optBoolean("starttls"),
            account.address, pass(false), oauth());
      } catch (Exception e) { throw signInAgain(e); }
    }

    void send(List<String> recipients, String raw) throws Exception {
      JSONObject smtp = account.settings.optJSONObject("smtp");
      if (smtp == null || Graph.s(smtp, "host").isEmpty())
        throw new Exception("This account has no sending server set. Edit it in Settings.");
      try {
        Smtp.send(Graph.s(smtp, "host"), smtp.optInt("port", 465), smtp.optBoolean("starttls"),
            account.address, pass(false), oauth(), account.address, recipients, raw);
      } catch (Exception e) { throw signInAgain(e); }
    }

    private Exception signInAgain(Exception cause) {
      // The rewritten message contains "sign in again", so needsAttention makes poll wait a day.
      return oauth() && String.valueOf(cause.getMessage()).contains("refused the login")
          ? new Exception("The mail server refused the sign-in. Open Settings and sign in again.") : cause;
    }

    List<String[]> folders(Imap imap) throws Exception {
      // LIST runs at most once per Box unless archive clears the cache.
      return folders != null ? folders : (folders = imap.list());
    }

    String sent(Imap imap) throws Exception {
      // The special-use attribute comes first, then common folder names; null means none was
      // found.
      return Imap.pickSpecial(folders(imap), "\\SENT", "Sent", "Sent Items", "Sent Messages", "[Gmail]/Sent Mail");
    }

    String drafts(Imap imap) throws Exception {
      return Imap.pickSpecial(folders(imap), "\\DRAFTS", "Drafts", "[Gmail]/Drafts");
    }

    String archive(Imap imap) throws Exception {
      String found = Imap.pickSpecial(folders(imap), "\\ARCHIVE", "Archive", "Archives");
      if (found != null) return found;
      // The cache is cleared so the next lookup lists the new folder.
      imap.create("Archive");
      folders = null;
      return "Archive";
    }
  }

  private static String ownName(Context context, String account) {
    // Prefer the configured name, else the one learnt from your own messages.
    try {
      // The name from pilot_config wins. Any failure falls back to the name poll stored in the
      // cursor.
      Object pilot = Commands.handle(context, "pilot_config", new JSONObject());
      if (pilot instanceof JSONObject) {
        String name = Graph.s((JSONObject) pilot, "name").trim();
        if (!name.isEmpty()) return name;
      }
    } catch (Exception ignored) {
      // Fall back to the learnt name.
    }
    return Graph.s(cursor(context, account), "name");
  }

  /** A name that is only the address's local part is not a real name. */
  private static boolean realName(Msg m) {
    if (m.fromName.isEmpty() || !m.fromAddr.contains("@")) return false;
    String guess = m.fromAddr.substring(0, m.fromAddr.indexOf('@')).replace('.', ' ').replace('_', ' ');
    return !m.fromName.equals(guess);
  }

  private static Object lock(String account) {
    // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers get the same monitor.
    return LOCKS.computeIfAbsent(account, k -> new Object());
  }

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("jalberen-mail", Context.MODE_PRIVATE);
  }

  private static JSONObject cursor(Context c, String account) {
    try {
      return new JSONObject(prefs(c).getString("cursor:" + account, "{}"));
    } catch (JSONException e) {
      // Unreadable JSON gives an empty cursor, which makes the next poll a first look at every
      // folder.
      return new JSONObject();
    }
  }

  private static long uidOf(Msg m) {
    String[] uv = String.valueOf(m.headers.get(UID)).split(":");
    // Takes the UID after the colon of "validity:uid", and 0 when the header is absent or
    // malformed.
    return uv.length == 2 ? MailText.toInt(uv[1]) : 0;
  }

  private static void byTime(List<Msg> list) {
    // Collections.sort is stable, so messages with equal times keep their fetched order.
    Collections.sort(list, (a, b) -> Long.compare(a.at, b.at));
  }

  /** A bad password is a fact about the account, and only asking again changes it. */
  private static boolean needsAttention(String why) {
    // Matched in lowercase against the messages thrown by Box, pass and login. These need the
    // person to change settings or sign in, so retrying sooner would not help.
    String w = why.toLowerCase(Locale.ROOT);
    return w.contains("refused the login") || w.contains("refused the sign-in")
        || w.contains("not signed in") || w.contains("no password saved")
        || w.contains("sign in again") || w.contains("no mail server set")
        || w.contains("signs in a way");
  }

  /** The exception's message, or a generic one naming its class. */
  static String plain(Exception e) {
    String message = e.getMessage();
    // A message-less IOException, for example, gives "Mail didn't work (IOException)."
    return message == null || message.isEmpty() ? "Mail didn't work (" + e.getClass().getSimpleName() + ")." : message;
  }
}
