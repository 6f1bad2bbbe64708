/*
 * Static helpers that carry a message from raw IMAP bytes to readable text and back out as a
 * reply. parseFetch splits a FETCH reply into per-message byte maps. structure() tokenizes the
 * BODYSTRUCTURE value, walks it into a flat Part list, and textPart picks the part to show. textOf
 * then decodes that part's bytes by transfer encoding and charset. On the way out, addresses,
 * threadKey, replySubject and quoted feed compose(), which writes a CRLF-terminated UTF-8,
 * base64-bodied message. No mutable state is shared; LATIN1 is the lossless byte-to-char mapping
 * that lets raw bytes travel through Strings.
 */
package io.jalberen.app.pilot;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Pure helpers for the mailbox: MIME structure, body decoding, the IMAP
 * FETCH reply grammar, and outgoing-reply composition.
 */
final class MailText {
    /**
     * No instances; every member is static.
     */
    private MailText() {}

    /**
     * ISO-8859-1 maps each byte 0–255 to the char with the same value and back, so a String
     * decoded with it holds the raw bytes unchanged; utf8(), textOf and parseFetch rely on this.
     */
    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    static final Charset UTF8 = StandardCharsets.UTF_8;

    // ---- headers & identities ----

    /** RFC 5322 header block: unfold continuations, keep the raw value, lowercase the name. */
    static List<String[]> headers(String raw) {
        // Lines starting with a space or tab are folded into the previous line with one space, so
        // "Subject: Hi" followed by " there" gives "Subject: Hi there"; blank lines are dropped.
        List<String> lines = new ArrayList<>();
        for (String line : raw.split("\r?\n")) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " " + line.trim());
            } else if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        List<String[]> out = new ArrayList<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            // Lines with no colon, or a colon in first position, yield no header; duplicate names
            // are all kept in order.
            if (colon > 0) {
                out.add(new String[]{line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim()});
            }
        }
        return out;
    }

    /**
     * Names must be passed in lowercase to match the keys headers() builds; the first match wins,
     * and a missing header gives "" rather than null so callers can chain string calls.
     */
    static String header(List<String[]> headers, String name) {
        for (String[] h : headers) if (h[0].equals(name)) return h[1];
        return "";
    }

    /** Every <msg-id> in a (possibly folded) References value, in order. */
    static List<String> msgIds(String value) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (true) {
            // Each '<' is paired with the next '>'; an unclosed '<' ends the scan, so "<a@x>
            // <b@y>" gives [a@x, b@y] and "<a@x> <b" gives [a@x].
            int lt = value.indexOf('<', i);
            int gt = lt < 0 ? -1 : value.indexOf('>', lt);
            if (gt < 0) return out;
            out.add(value.substring(lt + 1, gt).trim());
            i = gt + 1;
        }
    }

    /** Thread identity: first id of References, else first id of In-Reply-To, else this Message-ID. */
    static String threadKey(String messageId, String inReplyTo, String references) {
        // References is tried first, so every reply carrying the same root in References maps to
        // that root; a first message with no References or In-Reply-To keys on its own id.
        for (String src : new String[]{references, inReplyTo, messageId}) {
            List<String> ids = msgIds(src);
            if (!ids.isEmpty()) return ids.get(0);
        }
        // Reached only when no source has a bracketed id; the Message-ID is then used as it
        // stands, trimmed.
        return messageId.trim();
    }

    static String replySubject(String subject) {
        String s = subject.trim();
        // The prefix check ignores case, so "RE: x" is kept and not turned into "Re: RE: x"; "Fwd:
        // x" becomes "Re: Fwd: x".
        return s.toLowerCase(Locale.ROOT).startsWith("re:") ? s : "Re: " + s;
    }

    // ---- addresses ----

    /** Every mailbox in an address-list header: {display name, normalized address}. */
    static List<String[]> addresses(String value) {
        List<String[]> out = new ArrayList<>();
        // commas/semicolons separate entries, but not inside quoted names or <…>
        StringBuilder cur = new StringBuilder();
        List<String> parts = new ArrayList<>();
        // quoted toggles on every double quote; angle is tracked only outside quotes, so a '<'
        // inside a quoted name does not hide the commas that follow.
        boolean quoted = false, angle = false;
        for (char c : value.toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (c == '<' && !quoted) angle = true;
            else if (c == '>' && !quoted) angle = false;
            if ((c == ',' || c == ';') && !quoted && !angle) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        // The last segment is always added, so an empty value yields one empty part that the
        // length check below drops.
        parts.add(cur.toString());
        for (String part : parts) {
            String p = part.trim();
            String name = "", addr;
            int lt = p.indexOf('<'), gt = p.lastIndexOf('>');
            // gt > lt + 1 requires at least one char between the brackets; otherwise the first
            // whitespace-separated token holding '@' is taken as a bare address.
            if (lt >= 0 && gt > lt + 1) {
                name = p.substring(0, lt).trim();
                addr = p.substring(lt + 1, gt);
            } else {
                addr = "";
                for (String tok : p.split("\\s+")) {
                    if (tok.contains("@")) { addr = tok; name = ""; break; }
                }
            }
            addr = trim(addr, "\"'<>() \t").toLowerCase(Locale.ROOT);
            if (!addr.contains("@") || !addr.contains(".") || addr.length() < 5) continue;
            name = decodeHeader(trim(name, "\" \t"));
            // With no display name the local part stands in, dots and underscores turned to
            // spaces, so "john.doe@…" is named "john doe"; it is lowercase because addr already
            // is.
            if (name.isEmpty()) name = addr.substring(0, addr.indexOf('@')).replace('.', ' ').replace('_', ' ');
            out.add(new String[]{name, addr});
        }
        return out;
    }

    /**
     * Strips only leading and trailing chars found in junk; interior chars are kept.
     */
    private static String trim(String s, String junk) {
        int a = 0, b = s.length();
        while (a < b && junk.indexOf(s.charAt(a)) >= 0) a++;
        while (b > a && junk.indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(a, b);
    }

    // ---- dates ----

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /** RFC 5322 Date header → epoch seconds (0 if unparsable). */
    static long parseDate(String value) {
        int paren = value.indexOf('(');
        // A trailing comment, which starts at the first '(', is cut off before splitting into
        // tokens.
        String v = (paren >= 0 ? value.substring(0, paren) : value).trim();
        String[] parts = v.split("\\s+");
        int i = 0;
        if (parts.length > 0 && parts[0].endsWith(",")) i++;          // skip "Tue,"
        // At least day, month, year and time must follow the optional weekday, or the result is 0.
        if (parts.length < i + 4) return 0;
        try {
            long day = Long.parseLong(parts[i]);
            // Month names are cut to three letters, so "June" also matches.
            String mon = parts[i + 1].length() > 3 ? parts[i + 1].substring(0, 3) : parts[i + 1];
            int month = 0;
            for (int m = 0; m < 12; m++) if (MONTHS[m].equalsIgnoreCase(mon)) month = m + 1;
            if (month == 0) return 0;
            long year = Long.parseLong(parts[i + 2]);
            // Two-digit years are taken as 20yy, so 99 becomes 2099.
            if (year < 100) year += 2000;
            String[] hms = parts[i + 3].split(":");
            long secs = days(year, month, day) * 86400
                    + num(hms, 0) * 3600 + num(hms, 1) * 60 + num(hms, 2);
            // A missing zone counts as +0000. Zones not shaped like ±hhmm, such as "GMT", get no
            // adjustment and are therefore read as UTC.
            String tz = parts.length > i + 4 ? parts[i + 4] : "+0000";
            if (tz.length() == 5 && (tz.charAt(0) == '+' || tz.charAt(0) == '-')) {
                long off = Long.parseLong(tz.substring(1, 3)) * 3600 + Long.parseLong(tz.substring(3, 5)) * 60;
                // The local time is converted to UTC: "+0230" gives off = 2·3600 + 30·60 = 9000,
                // which is subtracted; a '-' zone adds it.
                secs -= tz.charAt(0) == '-' ? -off : off;
            }
            // Times before the epoch are clamped to 0, the same value used for unparsable input.
            return Math.max(0, secs);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** IMAP INTERNALDATE (`dd-Mon-yyyy hh:mm:ss zone`) → epoch seconds. */
    static long parseInternalDate(String value) {
        // Only the first two hyphens become spaces, so "dd Mon yyyy hh:mm:ss zone" matches
        // parseDate's token layout while a "-hhmm" zone keeps its sign.
        String v = value.trim().replaceFirst("-", " ").replaceFirst("-", " ");
        return parseDate(v);
    }

    private static long num(String[] a, int i) {
        // A missing or non-numeric field counts as 0, so "10:15" yields zero seconds.
        try { return i < a.length ? Long.parseLong(a[i]) : 0; } catch (NumberFormatException e) { return 0; }
    }

    /** Days since 1970-01-01. */
    private static long days(long y, long m, long d) {
        // Years are shifted to start in March, so February, with any leap day, is the last month
        // of the shifted year.
        if (m <= 2) y -= 1;
        // A 400-year era holds exactly 146097 days; floorDiv keeps eras correct for negative
        // years.
        long era = Math.floorDiv(y, 400);
        long yoe = y - era * 400;
        // Months from March are indexed 0–11, and (153·index + 2) / 5 counts the days before that
        // month. For January the index is 10, giving 306, the days from March to December.
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // The subtraction moves the zero point to the Unix epoch, so the result counts days since
        // 1970-01-01.
        return era * 146097 + doe - 719468;
    }

    /** Current time as an RFC 5322 date in UTC, with English day/month names. */
    static String dateNow() {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared.
        // Locale.US keeps English names on any device, and the zone is forced to UTC so the
        // literal +0000 is correct.
        SimpleDateFormat f = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss '+0000'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** Date for the attribution line above a quote. */
    static String dateLine(long millis) {
        // No time zone is set, so the line shows the device's default zone, unlike dateNow.
        return new SimpleDateFormat("EEE, d MMM yyyy 'at' HH:mm", Locale.US).format(new Date(millis));
    }

    // ---- MIME structure ----

    static final class Part {
        /**
         * num is the IMAP section number ("1", "1.2") used to fetch the part. mime is the
         * lowercase type/subtype, and size is the octet count from BODYSTRUCTURE. Every string
         * defaults to "" and is never null.
         */
        String num = "", mime = "", name = "", encoding = "", disposition = "", charset = "";
        long size = 0;
    }

    /**
     * Token kinds for tokens(): parentheses, string (quoted or literal), NIL, and any other atom.
     */
    private static final int OPEN = 0, CLOSE = 1, STR = 2, NIL = 3, ATOM = 4;

    private static final class Tok {
        /**
         * value is null for OPEN, CLOSE and NIL tokens.
         */
        final int kind; final String value;
        Tok(int k, String v) { kind = k; value = v; }
    }

    private static List<Tok> tokens(String s) {
        List<Tok> out = new ArrayList<>();
        int n = s.length(), i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '(') { out.add(new Tok(OPEN, null)); i++; }
            else if (c == ')') { out.add(new Tok(CLOSE, null)); i++; }
            else if (c == '"') {                       // quoted string
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n && s.charAt(i) != '"') {
                    // A backslash makes the next char literal, so \" does not end the string.
                    if (s.charAt(i) == '\\' && i + 1 < n) i++;
                    sb.append(s.charAt(i));
                    i++;
                }
                // utf8() turns the chars back into bytes and reads them as UTF-8; the text comes
                // out right when the string was built from raw bytes with LATIN1.
                out.add(new Tok(STR, utf8(sb.toString())));
                i++;
            } else if (c == '{') {                     // literal, possibly UTF-8 bytes
                int close = s.indexOf('}', i);
                int len = toInt(s.substring(i + 1, close < 0 ? n : close));
                // A literal is "{n}" followed by CRLF and n chars, so the content starts three
                // chars past the '}'. "{5}\r\nhello" gives STR "hello".
                int start = Math.min((close < 0 ? n : close) + 3, n); // past "}\r\n"
                out.add(new Tok(STR, utf8(s.substring(start, Math.min(start + len, n)))));
                // i may run past n on a truncated literal, which ends the loop.
                i = start + len;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else {                                   // atom: NIL / number / token
                int j = i;
                while (j < n && "() \r\n".indexOf(s.charAt(j)) < 0) j++;
                String w = s.substring(i, j);
                out.add(w.equalsIgnoreCase("NIL") ? new Tok(NIL, null) : new Tok(ATOM, w));
                // Keeps i moving forward by at least one char, so the loop always advances.
                i = Math.max(j, i + 1);
            }
        }
        return out;
    }

    private static int skipGroup(List<Tok> t, int start) {        // tokens after a group
        // Expects an OPEN at start and returns the index just after its matching CLOSE; an
        // unbalanced list returns its size.
        int depth = 0, i = start;
        for (; i < t.size(); i++) {
            if (t.get(i).kind == OPEN) depth++;
            else if (t.get(i).kind == CLOSE && --depth == 0) return i + 1;
        }
        return i;
    }

    private static String stringAt(List<Tok> t, int i) {
        // A NIL, a non-string or an out-of-range token gives "", so optional fields need no null
        // checks.
        return i < t.size() && t.get(i).kind == STR ? t.get(i).value : "";
    }

    /** Read a body-fld-param group (NIL or "key" "value" pairs into out); return index after it. */
    private static int params(List<Tok> t, int i, Map<String, String> out) {
        if (i < t.size() && t.get(i).kind == OPEN) {
            int end = skipGroup(t, i);
            // k stops while both the key and its value come before the closing paren at end-1. For
            // ("CHARSET" "utf-8" "NAME" "a.txt") it reads the pairs at i+1 and i+3. Keys are
            // lowercased and values RFC 2047-decoded.
            for (int k = i + 1; k + 1 < end - 1; k += 2)
                if (t.get(k).kind == STR && t.get(k + 1).kind == STR)
                    out.put(t.get(k).value.toLowerCase(Locale.ROOT), decodeHeader(t.get(k + 1).value));
            return end;
        }
        // Anything that is not a group, normally NIL, counts as one token.
        return i + 1; // NIL
    }

    /** Recursive body-type walk; returns the index after this body node. */
    private static int body(List<Tok> t, int i, String num, List<Part> out) {
        // A node whose first inner token is another group is multipart: its children are numbered
        // "1", "2" at top level and "1.1", "1.2" under part 1. The container itself adds no Part.
        if (i + 1 < t.size() && t.get(i + 1).kind == OPEN) {      // multipart: children, then subtype
            int k = i + 1, sub = 1;
            while (k < t.size() && t.get(k).kind == OPEN) k = body(t, k, num.isEmpty() ? "" + sub++ : num + "." + sub++, out);
            // Skipping the whole node also passes the subtype and any extension data after the
            // children.
            return skipGroup(t, i);
        }
        // Single-part layout: type at i+1, subtype at i+2, parameters at i+3; after them j is the
        // id, j+1 the description, j+2 the encoding and j+3 the size.
        int end = skipGroup(t, i);                                // single part
        Part p = new Part();
        // A message that is a single part at top level is section "1".
        p.num = num.isEmpty() ? "1" : num;
        p.mime = (stringAt(t, i + 1) + "/" + stringAt(t, i + 2)).toLowerCase(Locale.ROOT);
        Map<String, String> ctype = new HashMap<>();
        int j = params(t, i + 3, ctype);                          // body-fld-param: name/charset live here
        p.encoding = stringAt(t, j + 2).toLowerCase(Locale.ROOT);
        if (j + 3 < t.size() && t.get(j + 3).kind == ATOM) p.size = toInt(t.get(j + 3).value);
        // The Content-Type name is a fallback; a filename in the disposition overrides it.
        p.name = ctype.containsKey("name") ? ctype.get("name") : "";
        p.charset = ctype.containsKey("charset") ? ctype.get("charset") : "";
        // Remaining groups in this node are checked for one opening with "attachment" or "inline".
        // Each group is then skipped whole, and the -1 offsets the loop's k++.
        for (int k = j + 4; k < end; k++) {                       // body-fld-dsp: a parenthesized group
            if (t.get(k).kind != OPEN || k + 1 >= t.size() || t.get(k + 1).kind != STR) continue;
            String disp = t.get(k + 1).value.toLowerCase(Locale.ROOT);
            if (disp.equals("attachment") || disp.equals("inline")) {
                p.disposition = disp;
                Map<String, String> dp = new HashMap<>();
                params(t, k + 2, dp);
                if (dp.containsKey("filename")) p.name = dp.get("filename");
            }
            k = skipGroup(t, k) - 1;
        }
        out.add(p);
        return end;
    }

    /** Parse a BODYSTRUCTURE value into a flat part list (multipart containers skipped). */
    static List<Part> structure(String bodystructure) {
        // Leading atoms are skipped, and only the first parenthesized node is parsed.
        List<Tok> tokens = tokens(bodystructure);
        List<Part> out = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).kind == OPEN) { body(tokens, i, "", out); break; }
        }
        return out;
    }

    /** First non-attachment text/plain part, else text/html, else null. */
    static Part textPart(List<Part> parts) {
        // Plain text wins over HTML whatever their order; parts with disposition "inline" or none
        // both qualify.
        for (Part p : parts) if (p.mime.equals("text/plain") && !p.disposition.equals("attachment")) return p;
        for (Part p : parts) if (p.mime.equals("text/html") && !p.disposition.equals("attachment")) return p;
        return null;
    }

    // ---- IMAP wire format ----

    /**
     * Parse a FETCH reply into one UPPERCASE-keyed map per message. Keeps raw
     * bytes for UID, RFC822.SIZE, FLAGS, INTERNALDATE and BODYSTRUCTURE, and each
     * BODY[section] value keyed by its section; other items are skipped.
     */
    static List<Map<String, byte[]>> parseFetch(byte[] data) {
        List<Map<String, byte[]>> out = new ArrayList<>();
        int i = 0, n = data.length;
        // Each untagged "* " line is a candidate; the search for " FETCH (" may pass over untagged
        // replies of other kinds.
        while ((i = find(data, i, "* ")) >= 0) {
            i = find(data, i, " FETCH (");
            if (i < 0) break;
            // 8 is the length of " FETCH ("; depth starts at 1 because that paren is consumed, and
            // the loop ends at its matching ')'.
            i += 8;
            Map<String, byte[]> item = new LinkedHashMap<>();
            int depth = 1;
            while (i < n && depth > 0) {
                byte c = data[i];
                if (c == ' ' || c == '\r' || c == '\n') i++;
                else if (c == ')') { depth--; i++; }
                else if (c == '(') { depth++; i++; }
                else if (c == '{') {                       // literal of an unused item: skipped
                    int close = find(data, i, "}");
                    if (close < 0) close = n;
                    // Skips "{n}", CRLF and n bytes, which land at close + 3 + n.
                    i = Math.min(close + 3 + toInt(new String(data, i + 1, close - i - 1, LATIN1)), n);
                } else if (startsWith(data, i, "BODY[")) {
                    int close = find(data, i, "]");
                    // The key is the section text uppercased: BODY[1.2] gives "1.2", and BODY[]
                    // gives "".
                    String key = new String(data, i + 5, Math.max(0, (close < 0 ? n : close) - i - 5), LATIN1)
                            .toUpperCase(Locale.ROOT);
                    i = (close < 0 ? n : close) + 1;
                    // A partial-fetch origin such as "<0>" is skipped before the value.
                    if (i < n && data[i] == '<') i = (find(data, i, ">") < 0 ? n : find(data, i, ">") + 1); // <origin>
                    while (i < n && data[i] == ' ') i++;
                    if (i < n && data[i] == '{') {
                        int c2 = find(data, i, "}");
                        int len = toInt(new String(data, i + 1, (c2 < 0 ? n : c2) - i - 1, LATIN1));
                        int start = Math.min((c2 < 0 ? n : c2) + 3, n);
                        i = Math.min(start + len, n);
                        item.put(key, Arrays.copyOfRange(data, start, i));
                    } else if (i < n && data[i] == '"') {   // quoted body
                        i++;
                        int q = find(data, i, "\"");
                        item.put(key, Arrays.copyOfRange(data, i, q < 0 ? n : q));
                        i = (q < 0 ? n : q) + 1;
                    } else {
                        while (i < n && " )\r\n".indexOf(data[i]) < 0) i++;
                    }
                } else {
                    int start = i;
                    while (i < n && " ()\r\n".indexOf(data[i]) < 0) i++;
                    String k = new String(data, start, i - start, LATIN1).toUpperCase(Locale.ROOT);
                    while (i < n && data[i] == ' ') i++;
                    if (k.equals("UID") || k.equals("RFC822.SIZE")) {
                        int s = i;
                        while (i < n && data[i] >= '0' && data[i] <= '9') i++;
                        item.put(k, Arrays.copyOfRange(data, s, i));
                    } else if (k.equals("FLAGS")) {
                        // Stored without the surrounding parentheses, so "(\Seen \Flagged)"
                        // becomes "\Seen \Flagged"; "()" stores an empty array.
                        int end = balanced(data, i);
                        if (end > i + 1) item.put(k, Arrays.copyOfRange(data, i + 1, end - 1));
                        i = end;
                    } else if (k.equals("INTERNALDATE")) {
                        if (i < n && data[i] == '"') { int q = find(data, i + 1, "\""); item.put(k, Arrays.copyOfRange(data, i + 1, q < 0 ? n : q)); i = (q < 0 ? n : q) + 1; }
                    } else if (k.equals("BODYSTRUCTURE") || k.equals("BODY")) {
                        // The short BODY form and BODYSTRUCTURE are both stored under
                        // "BODYSTRUCTURE", with their parentheses, which is the form structure()
                        // expects.
                        int end = balanced(data, i); item.put("BODYSTRUCTURE", Arrays.copyOfRange(data, i, end)); i = end;
                    } else i = i == start ? i + 1 : i;
                }
            }
            // An entry is added for every FETCH found, even one with no recognized items.
            out.add(item);
        }
        return out;
    }

    private static int balanced(byte[] d, int i) { // index after the balanced ()-group starting at i
        // If no group starts at i, i comes back unchanged.
        if (i >= d.length || d[i] != '(') return i;
        int depth = 0;
        for (; i < d.length; i++) {
            if (d[i] == '(') depth++;
            else if (d[i] == ')' && --depth == 0) return i + 1;
            else if (d[i] == '"') { i++; while (i < d.length && d[i] != '"') { if (d[i] == '\\') i++; i++; } }
            else if (d[i] == '{') { int c = i; while (c < d.length && d[c] != '}') c++; int len = toInt(new String(d, i + 1, Math.max(0, c - i - 1), LATIN1)); i = c + 2 + len; }
        }
        return d.length;
    }

    static int find(byte[] d, int from, String needle) {
        // The needle is encoded with LATIN1 and searched naively; a negative start counts as 0,
        // and -1 means no match.
        byte[] nd = needle.getBytes(LATIN1);
        for (int i = Math.max(0, from); i + nd.length <= d.length; i++) {
            boolean hit = true;
            for (int j = 0; j < nd.length; j++) if (d[i + j] != nd[j]) { hit = false; break; }
            if (hit) return i;
        }
        return -1;
    }

    private static boolean startsWith(byte[] d, int i, String s) {
        // True when the bytes at i equal s; false when s would run past the end.
        return i + s.length() <= d.length && find(Arrays.copyOfRange(d, i, i + s.length()), 0, s) == 0;
    }

    static int toInt(String s) {
        // Surrounding whitespace is trimmed, and non-numeric or out-of-range text gives 0.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    // ---- text extraction ----

    /** User-visible text of a raw RFC 822 block (headers + body bytes per transfer-encoding/charset). */
    static String textOf(String rawHeaders, byte[] body) {
        List<String[]> h = headers(rawHeaders);
        String enc = header(h, "content-transfer-encoding").trim().toLowerCase(Locale.ROOT);
        String ctype = header(h, "content-type").toLowerCase(Locale.ROOT);
        // LATIN1 keeps the body bytes intact, so they can be searched as text and turned back into
        // bytes for decoding.
        String raw = new String(body, LATIN1);
        // Delegates when the part is multipart, or when a part not typed text/plain carries an
        // embedded text/plain header in its body.
        if (ctype.contains("multipart/") || (!ctype.contains("text/plain")
                && raw.toLowerCase(Locale.ROOT).contains("\ncontent-type: text/plain"))) {
            return firstPlainPart(raw);
        }
        byte[] data = body;
        // Any other transfer encoding (7bit, 8bit, none) uses the bytes as they are.
        if (enc.equals("base64")) data = b64Decode(raw);
        else if (enc.equals("quoted-printable")) data = qpDecode(raw);
        // ctype is already lowercased, so the charset name is too; an empty or unknown charset
        // falls back to UTF-8 in charset().
        String text = new String(data, charset(param(ctype, "charset")));
        return ctype.contains("text/html") ? stripHtml(text) : text;
    }

    private static String firstPlainPart(String raw) {
        String lower = raw.toLowerCase(Locale.ROOT);
        // The search needs exactly one space after the colon and ignores case.
        int at = lower.indexOf("content-type: text/plain");
        // With no text/plain part, the first text/html part is read and stripped.
        if (at < 0) at = lower.indexOf("content-type: text/html");
        // With neither type found, the whole block is read as UTF-8 and stripped of tags.
        if (at < 0) return stripHtml(utf8(raw));
        // lineStart is the "\n--" boundary line before the chosen header, or 0 when there is none.
        int lineStart = Math.max(0, raw.lastIndexOf("\n--", at));
        // The part headers end at the first blank line after the match, with CRLF or bare LF line
        // ends.
        int hdrEnd = raw.indexOf("\r\n\r\n", at), gap = 4;
        if (hdrEnd < 0) { hdrEnd = raw.indexOf("\n\n", at); gap = 2; }
        if (hdrEnd < 0) return "";
        String rest = raw.substring(hdrEnd + gap);
        // The part body ends at the next line of its own boundary, so a "--" line in the text
        // (a signature break, a forwarded message) stays in it.
        String boundary = raw.substring(lineStart, raw.indexOf('\n', lineStart + 1)).trim();
        // If the first line is not a "--" line, any line starting with "--" ends the body.
        int next = rest.indexOf("\n" + (boundary.startsWith("--") ? boundary : "--"));
        // Recursing with the part's own headers decodes its transfer encoding and charset, and
        // handles a nested multipart the same way.
        return textOf(raw.substring(lineStart, hdrEnd), (next < 0 ? rest : rest.substring(0, next)).getBytes(LATIN1));
    }

    /** Parameter value from a header's parameter list ("text/plain; charset=utf-8"). */
    static String param(String header, String name) {
        // Names match ignoring case and the first match wins; quotes are trimmed, so
        // charset="utf-8" gives utf-8.
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name))
                return trim(part.substring(eq + 1).trim(), "\"'");
        }
        return "";
    }

    static Charset charset(String name) {
        String n = name.trim();
        int star = n.indexOf('*'); // RFC 2231 language part ("iso-8859-1*en")
        if (star >= 0) n = n.substring(0, star);
        // An empty name or US-ASCII decodes as UTF-8: ASCII bytes read the same, and any bytes
        // above 127 are then read as UTF-8.
        if (n.isEmpty() || n.equalsIgnoreCase("us-ascii")) return UTF8;
        // forName throws for illegal or unsupported names; those fall back to UTF-8 too.
        try { return Charset.forName(n); } catch (Exception e) { return UTF8; }
    }

    /** Treat a Latin-1 decoded string as UTF-8 bytes. */
    static String utf8(String s) {
        // Reverses a Latin-1 decode and reads the bytes as UTF-8; malformed sequences become
        // replacement chars.
        return new String(s.getBytes(LATIN1), UTF8);
    }

    /** Best-effort HTML → text. */
    static String stripHtml(String html) {
        StringBuilder sb = new StringBuilder();
        int n = html.length();
        boolean skip = false;
        for (int i = 0; i < n; i++) {
            // A style or script block is dropped with its contents only when its closing tag
            // exists; otherwise its tags are stripped as usual and its text kept.
            if (!skip && (html.regionMatches(true, i, "<style", 0, 6) || html.regionMatches(true, i, "<script", 0, 7))) {
                String close = html.regionMatches(true, i, "<style", 0, 6) ? "</style>" : "</script>";
                int end = indexOfIgnoreCase(html, close, i);
                // i lands on the last char of the closing tag, and the loop's i++ moves past it.
                if (end >= 0) { i = end + close.length() - 1; continue; }
            }
            char c = html.charAt(i);
            // Every '<' starts skipping until the next '>'. Tags that end a line, paragraph,
            // block, list item, row or heading first emit a newline.
            if (c == '<') {
                String[] breaks = {"<br", "</p", "</div", "</li", "</tr", "</h"};
                for (String b : breaks) if (html.regionMatches(true, i, b, 0, b.length())) { sb.append('\n'); break; }
                skip = true;
            } else if (c == '>') skip = false;
            else if (!skip) sb.append(c);
        }
        // "&amp;" is replaced last so that "&amp;lt;" yields "&lt;" and not "<".
        String t = sb.toString()
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&rsquo;", "’")
                .replace("&lsquo;", "‘").replace("&rdquo;", "”").replace("&ldquo;", "“")
                .replace("&amp;", "&");
        StringBuilder out = new StringBuilder();
        // split with -1 keeps trailing empty lines. Runs of spaces, tabs and non-breaking spaces
        // collapse to one space, and each line is trimmed.
        for (String line : t.split("\n", -1)) out.append(line.replaceAll("[ \t\u00A0]+", " ").trim()).append('\n');
        // Three or more newlines collapse to one blank line.
        return out.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    private static int indexOfIgnoreCase(String s, String needle, int from) {
        for (int i = from; i + needle.length() <= s.length(); i++)
            if (s.regionMatches(true, i, needle, 0, needle.length())) return i;
        // -1 when the needle does not occur at or after from.
        return -1;
    }

    static byte[] b64Decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            // Both the standard (+ /) and URL-safe (- _) alphabets are accepted; padding '=', line
            // breaks and any other char are skipped.
            int c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') c -= 'A';
            else if (c >= 'a' && c <= 'z') c = c - 'a' + 26;
            else if (c >= '0' && c <= '9') c = c - '0' + 52;
            else if (c == '+' || c == '-') c = 62;
            else if (c == '/' || c == '_') c = 63;
            else continue;
            buf = (buf << 6) | c;
            // A byte is emitted whenever 8 or more bits are waiting. "TWE=": T then W give 12 bits
            // and emit 77 ('M'); E brings 10 bits and emits 97 ('a'), leaving 2 bits unused. High
            // bits of buf may overflow, but only the low bits are read.
            if ((bits += 6) >= 8) { bos.write((buf >> (bits -= 8)) & 0xFF); }
        }
        return bos.toByteArray();
    }

    static byte[] qpDecode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // A soft line break, "=" before CRLF or bare LF, joins lines and adds no byte.
            if (c == '=' && i + 2 < n && s.charAt(i + 1) == '\r' && s.charAt(i + 2) == '\n') i += 2;
            else if (c == '=' && i + 1 < n && s.charAt(i + 1) == '\n') i += 1;
            else if (c == '=' && i + 2 < n) {
                int hi = Character.digit(s.charAt(i + 1), 16), lo = Character.digit(s.charAt(i + 2), 16);
                // "=C3=A9" writes bytes 0xC3 0xA9. A '=' without two hex digits, or one too close
                // to the end, is written as is.
                if (hi >= 0 && lo >= 0) { bos.write(hi * 16 + lo); i += 2; }
                else bos.write(c & 0xFF); // stray "="
            }
            else bos.write(c & 0xFF);
        }
        return bos.toByteArray();
    }

    /** RFC 2047 encoded words in a header value → text. */
    static String decodeHeader(String value) {
        StringBuilder out = new StringBuilder();
        String rest = value;
        while (true) {
            int q1 = rest.indexOf("=?"), q2 = q1 < 0 ? -1 : rest.indexOf('?', q1 + 2);
            // An encoded word is "=?charset?enc?payload?="; with no complete one left, the rest is
            // copied as is.
            int q3 = q2 < 0 ? -1 : rest.indexOf('?', q2 + 1), q4 = q3 < 0 ? -1 : rest.indexOf("?=", q3 + 1);
            if (q4 < 0) { out.append(rest); break; }
            out.append(rest, 0, q1);
            String cs = rest.substring(q1 + 2, q2), enc = rest.substring(q2 + 1, q3);
            String payload = rest.substring(q3 + 1, q4);
            // "B" means base64; any other encoding is read as Q, where '_' stands for a space.
            // "=?UTF-8?Q?caf=C3=A9?=" decodes to "café".
            byte[] data = enc.equalsIgnoreCase("B") ? b64Decode(payload) : qpDecode(payload.replace('_', ' '));
            out.append(new String(data, charset(cs)));
            rest = rest.substring(q4 + 2);
            // RFC 2047: whitespace between adjacent encoded words collapses
            if (rest.trim().startsWith("=?")) rest = rest.trim();
        }
        return out.toString().trim();
    }

    // ---- outgoing compose ----

    static String compose(String fromName, String fromAddr, List<String[]> to, List<String[]> cc,
                          String subject, String body, String newMsgId, String inReplyTo,
                          List<String> references) {
        StringBuilder m = new StringBuilder();
        // Header lines end in CRLF.
        m.append("From: ").append(display(fromName, fromAddr)).append("\r\n")
         .append("To: ").append(displayList(to)).append("\r\n");
        if (!cc.isEmpty()) m.append("Cc: ").append(displayList(cc)).append("\r\n");
        // The Subject is written as an encoded word when non-ASCII, and as is otherwise. The
        // Message-ID is written unchanged, so it must already be bracketed, as newMessageId makes
        // it.
        m.append("Subject: ").append(encHeader(subject)).append("\r\n")
         .append("Date: ").append(dateNow()).append("\r\n")
         .append("Message-ID: ").append(newMsgId).append("\r\n");
        // bare() strips brackets before new ones are added, so ids are accepted with or without
        // them.
        if (!inReplyTo.isEmpty()) m.append("In-Reply-To: <").append(bare(inReplyTo)).append(">\r\n");
        if (!references.isEmpty()) {
            m.append("References:");
            // only the last ten references; never a huge header
            List<String> keep = references.subList(Math.max(0, references.size() - 10), references.size());
            for (String r : keep) m.append(" <").append(bare(r)).append('>');
            m.append("\r\n");
        }
        m.append("MIME-Version: 1.0\r\n")
         .append("Content-Type: text/plain; charset=UTF-8\r\n")
         .append("Content-Transfer-Encoding: base64\r\n");
        m.append("\r\n");
        String b64 = Base64.encodeToString(body.getBytes(UTF8), Base64.NO_WRAP);
        // The body is base64 of its UTF-8 bytes, broken into CRLF lines of at most 76 chars; a
        // 100-byte body gives 136 chars, split into 76 and 60.
        for (int i = 0; i < b64.length(); i += 76) m.append(b64, i, Math.min(b64.length(), i + 76)).append("\r\n");
        return m.toString();
    }

    static String newMessageId(String fromAddr) {
        // The host is the text after the last '@'; with no '@' or nothing after it, the fixed
        // jalberen.local host is used.
        String host = fromAddr.contains("@") ? fromAddr.substring(fromAddr.lastIndexOf('@') + 1) : "";
        // A random UUID makes each id unique, and angle brackets are included.
        return "<" + UUID.randomUUID() + ".jalberen@" + (host.isEmpty() ? "jalberen.local" : host) + ">";
    }

    static String bare(String id) {
        // Outer whitespace is trimmed, then any leading and trailing angle brackets.
        return trim(id.trim(), "<>");
    }

    private static String display(String name, String addr) {
        // CR, LF and double quotes become spaces, so a name cannot break the header line or its
        // quoting. An empty name leaves just the address.
        String n = name.replaceAll("[\r\n\"]", " ").trim();
        if (n.isEmpty()) return addr;
        boolean ascii = n.chars().allMatch(c -> c < 128);
        // ASCII names are quoted; others become a UTF-8 encoded word.
        return (ascii ? "\"" + n + "\"" : encHeader(n)) + " <" + addr + ">";
    }

    /**
     * Each entry is {name, address}, the shape addresses() returns, and entries are joined with ",
     * ".
     */
    private static String displayList(List<String[]> l) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : l) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(display(r[0], r[1]));
        }
        return sb.toString();
    }

    private static String encHeader(String s) {
        // ASCII text passes with CR and LF turned to spaces. Anything else becomes one B-encoded
        // word for the whole string, with no splitting for length.
        if (s.chars().allMatch(c -> c < 128)) return s.replace('\r', ' ').replace('\n', ' ');
        return "=?UTF-8?B?" + Base64.encodeToString(s.getBytes(UTF8), Base64.NO_WRAP) + "?=";
    }

    /** Quoted reply body: attribution line + every line prefixed with ">". */
    static String quoted(Msg original) {
        StringBuilder sb = new StringBuilder();
        // The display name is preferred, with the address as fallback; original.at is passed to
        // dateLine as milliseconds.
        sb.append("On ").append(dateLine(original.at)).append(", ")
          .append(original.fromName.isEmpty() ? original.fromAddr : original.fromName)
          .append(" wrote:\n");
        // The text is trimmed first, and split with -1 so inner blank lines stay; empty lines get
        // a bare ">" with no trailing space.
        for (String line : original.text.trim().split("\n", -1)) sb.append(line.isEmpty() ? ">" : "> " + line).append('\n');
        return sb.toString();
    }
}
