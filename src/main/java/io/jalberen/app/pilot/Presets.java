package io.jalberen.app.pilot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Known mail providers, so an owner adding an account fills in an address and a
 * password rather than two servers and four ports.
 *
 * Where the servers can be worked out from the address, they are: a domain
 * table for the common providers, and the Mozilla ISPDB
 * (autoconfig.thunderbird.net) for the long tail.
 */
final class Presets {

  private Presets() {}

  /**
   * Every entry here must also be a case in presetFor, since table() uses the preset it returns
   * without a null check.
   */
  private static final String[] DOMAINS = {
    "gmail.com", "googlemail.com",
    "outlook.com", "hotmail.com", "live.com", "msn.com",
    "outlook.de", "hotmail.de", "hotmail.co.uk", "outlook.co.uk",
    "icloud.com", "me.com", "mac.com",
    "yahoo.com", "yahoo.co.uk", "yahoo.de", "ymail.com",
    "fastmail.com", "fastmail.fm"
  };

  /** One server: where to connect and how. */
  static JSONObject host(String server, int port, boolean starttls) {
    // A JSONException is turned into an unchecked one so that callers building presets never have
    // to handle it.
    try {
      return new JSONObject()
          .put("host", server)
          .put("port", port)
          .put("starttls", starttls);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A preset by id: an IMAP and an SMTP block, how sign-in works, how sent
      copies and archiving are handled, and a hint for the owner. Unknown ids
      get an empty custom preset. */
  static JSONObject preset(String id) {
    try {
      // The id must not be null, because a switch on a null string throws.
      switch (id) {
        case "gmail":
          return build("gmail",
              host("imap.gmail.com", 993, false),
              host("smtp.gmail.com", 465, false),
              "password", "auto",
              "[Gmail]/All Mail",
              "Use a 16-character app password from myaccount.google.com/apppasswords (two-step verification must be on), or sign in with Google.");
        case "yahoo":
          return build("yahoo",
              host("imap.mail.yahoo.com", 993, false),
              host("smtp.mail.yahoo.com", 465, false),
              "password", "append", "Archive",
              "Use an app password from login.yahoo.com/account/security.");
        case "icloud":
          return build("icloud",
              host("imap.mail.me.com", 993, false),
              host("smtp.mail.me.com", 587, true),
              "password", "append", "Archive",
              "Use an app-specific password from appleid.apple.com, under Sign-In and Security.");
        case "fastmail":
          return build("fastmail",
              host("imap.fastmail.com", 993, false),
              host("smtp.fastmail.com", 465, false),
              "password", "auto", "Archive",
              "Use an app password from Fastmail settings, Privacy and Security, Third-party apps.");
        case "microsoft":
          return build("microsoft",
              host("outlook.office365.com", 993, false),
              host("smtp.office365.com", 587, true),
              "microsoft", "append", "Archive",
              "Microsoft accounts sign in with Microsoft; passwords no longer work for mail apps.");
        default:
          // Blank hosts and port 0 leave the servers for the owner to fill in.
          return build("custom", host("", 0, false), host("", 0, false),
              "password", "append", "Archive", "");
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static JSONObject build(String id, JSONObject imap, JSONObject smtp,
                                  String auth, String sentCopy, String archive,
                                  String hint) throws JSONException {
    return new JSONObject()
        .put("id", id)
        .put("imap", imap)
        .put("smtp", smtp)
        .put("auth", auth)
        .put("sent_copy", sentCopy)
        .put("archive", archive)
        .put("hint", hint);
  }

  /** The preset for an address, by its domain, or null for a domain we don't
      know. */
  static JSONObject presetFor(String address) {
    String lower = address.trim().toLowerCase(Locale.ROOT);
    int at = lower.lastIndexOf('@');
    String domain = lower.substring(at + 1);
    switch (domain) {
      case "gmail.com":
      case "googlemail.com":
        return preset("gmail");

      case "outlook.com":
      case "hotmail.com":
      case "live.com":
      case "msn.com":
      case "outlook.de":
      case "hotmail.de":
      case "hotmail.co.uk":
      case "outlook.co.uk":
        return preset("microsoft");

      case "icloud.com":
      case "me.com":
      case "mac.com":
        return preset("icloud");

      case "yahoo.com":
      case "yahoo.co.uk":
      case "yahoo.de":
      case "ymail.com":
        return preset("yahoo");

      case "fastmail.com":
      case "fastmail.fm":
        return preset("fastmail");
    }
    return null;
  }

  /** Every domain we carry servers for, with its preset minus the archive
      folder. */
  static JSONObject table() throws JSONException {
    JSONObject domains = new JSONObject();
    for (String domain : DOMAINS) {
      // The "x@" prefix gives presetFor an address to split. Each call builds a new object, so
      // removing "archive" does not affect any other preset.
      JSONObject p = presetFor("x@" + domain);
      p.remove("archive");
      domains.put(domain, p);
    }
    return new JSONObject().put("domains", domains);
  }

  /** The long tail: the Mozilla ISPDB for a domain we don't carry. Returns the
      two server blocks parsed out of Thunderbird's XML, or throws if the
      domain is malformed or nothing usable is published for it. */
  static JSONObject autoconfig(String domain) throws Exception {
    String lower = domain.trim().toLowerCase(Locale.ROOT);
    // Only letters, digits, dots and hyphens pass, so the domain cannot add a path or query to the
    // ISPDB URL.
    if (lower.isEmpty() || !lower.contains(".") || !lower.matches("[a-z0-9.-]+")) {
      throw new Exception("That isn't a domain.");
    }
    Net.Reply reply = null;
    try {
      reply = Net.http("GET", "https://autoconfig.thunderbird.net/v1.1/" + lower, null, null, 8000);
    } catch (Exception e) {
      // A failed request gets the same message as a missing entry.
      reply = null;
    }
    if (reply == null || reply.status != 200) {
      throw new Exception("No known mail settings for " + lower + ". Fill in the servers by hand.");
    }
    // ISPDB entries may name hosts by placeholder, so "imap.%EMAILDOMAIN%" becomes
    // "imap.example.org".
    String xml = reply.body.replace("%EMAILDOMAIN%", lower);
    JSONObject imap = pick(xml, "incomingServer", "imap");
    JSONObject smtp = pick(xml, "outgoingServer", "smtp");
    if (imap == null || smtp == null) {
      throw new Exception("No usable mail settings for " + lower + ". Fill in the servers by hand.");
    }
    return new JSONObject().put("imap", imap).put("smtp", smtp);
  }

  /** The best server block of a type out of an ISPDB document: implicit TLS
      on a port other than 143/25/587 first, then any STARTTLS server, else
      null. */
  private static JSONObject pick(String xml, String tag, String type) {
    List<JSONObject> found = new ArrayList<>();
    // The match is literal, so it only finds the type attribute when it comes first and is in
    // double quotes.
    String open = "<" + tag + " type=\"" + type + "\"";
    String close = "</" + tag + ">";
    int at = 0;
    while (true) {
      int start = xml.indexOf(open, at);
      if (start < 0) break;
      int end = xml.indexOf(close, start);
      if (end < 0) break;
      // The block stops before the closing tag. The search then resumes past that tag, so every
      // server of this type is collected in document order.
      String block = xml.substring(start, end);
      String host = tag(block, "hostname");
      int port = MailText.toInt(tag(block, "port"));
      // Blocks with no hostname or with a port not above zero are skipped.
      if (!host.isEmpty() && port > 0) {
        boolean starttls = tag(block, "socketType").equalsIgnoreCase("STARTTLS");
        found.add(host(host, port, starttls));
      }
      at = end + close.length();
    }
    // Implicit TLS away from the plain-text ports wins; STARTTLS is the fallback.
    for (JSONObject h : found) {
      int port = h.optInt("port", 0);
      if (!h.optBoolean("starttls") && port != 143 && port != 25 && port != 587) {
        return h;
      }
    }
    for (JSONObject h : found) {
      if (h.optBoolean("starttls")) return h;
    }
    return null;
  }

  /**
   * This reads the first element of that name with no attributes. An element that is missing or
   * unclosed gives "".
   */
  private static String tag(String xml, String name) {
    int start = xml.indexOf("<" + name + ">");
    if (start < 0) return "";
    int end = xml.indexOf("</" + name + ">", start);
    if (end < 0) return "";
    // The offset skips "<name>"; for "<port>993</port>" it moves 6 characters past the start.
    return xml.substring(start + name.length() + 2, end).trim();
  }
}
