package io.jalberen.app.pilot;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The pilot brain: prompt building, reply and verdict handling, and the lookups the model
 *  may make while it writes a reply. */
final class Brain {
    /** One item the brain is deciding an action for, plus what it may look up. */
    static final class Job {
        final Context c;
        final JSONObject item;
        final Account acc;
        final String user;
        final List<JSONObject> people;
        private List<JSONObject> lines;
        /** What the lookup calls returned for the reply being written, fitted into one budget.
         *  It is what separates a fact that is written somewhere of mine, or came back from the
         *  web, from one that is not. */
        String found = "";

        Job(Context c, JSONObject item, Account acc, String user, List<JSONObject> people) {
            this.c = c;
            this.item = item;
            this.acc = acc;
            this.user = user;
            this.people = people;
        }

        boolean chat() {
            return !Inbox.isMail(item.optString("kind"));
        }

        /** The whole conversation, oldest first, including the newest item itself. */
        List<JSONObject> lines() {
            // Cached, so the source's thread is fetched at most once per job.
            if (lines == null) lines = Brain.conversation(c, item, acc);
            return lines;
        }

        /** Everything except the newest item: the part decisions and drafts are made from. */
        List<JSONObject> others() {
            ArrayList<JSONObject> out = new ArrayList<>();
            for (JSONObject line : lines()) {
                // Leaves out the item and any line with no text.
                if (!same(line, item) && !line.optString("text").trim().isEmpty()) out.add(line);
            }
            return out;
        }
    }

    /** What came of writing a reply: the text, or a question for me. */
    static final class Out {
        /** Non-null when the draft would need a person: one short question to put to the user. */
        String needs;
        /** The reply text when the model wrote one. */
        String text;
    }

    /** The reading window and the decision context. */
    private static final int DECIDE_CHAT = 15, DECIDE_MAIL = 4;
    private static final int CHAT_LINES = 60, CHAT_CHARS = 300;
    private static final int MAIL_MESSAGES = 6, MAIL_CHARS = 1500;
    private static final int FACTS = 20;

    /** How many of my own lines show how I write, and how far a thread is fetched back. */
    private static final int OWN_LINES = 10;
    private static final int SOURCE_LINES = 100;

    /** Page sizes and list lengths of the lookups. */
    private static final int PAGE = 60, READ_PAGE = 40;
    private static final int OTHER_CHATS = 15, SEARCH_HITS = 20;

    /** How much the lookup calls may return for one reply: fitted, so they can never crowd
     *  out the conversation and the facts when the request goes out. */
    private static final int FOUND_CHARS = 6000;

    /** The lasting facts the model may keep per reply, and how many lookups it may make. */
    private static final int MAX_KEPT = 3, MAX_LOOKS = 10;

    /** What the model may call while it writes a reply. */
    private static final String TOOLS = "[\n"
            + " {\"type\":\"function\",\"function\":{\"name\":\"search_chats\",\"description\":\"Find earlier lines by their words: in this chat, or everywhere (all chats and mail). Returns the matching lines with who said them and when, newest first.\",\n"
            + "   \"parameters\":{\"type\":\"object\",\"properties\":{\"query\":{\"type\":\"string\",\"description\":\"a few words to look for\"},\"where\":{\"type\":\"string\",\"enum\":[\"this chat\",\"everywhere\"]}},\"required\":[\"query\"]}}},\n"
            + " {\"type\":\"function\",\"function\":{\"name\":\"earlier_lines\",\"description\":\"Read this chat further back than what is shown: 60 lines per page, page 1 is right before what is shown, page 2 before that.\",\n"
            + "   \"parameters\":{\"type\":\"object\",\"properties\":{\"pages_back\":{\"type\":\"integer\",\"minimum\":1}},\"required\":[\"pages_back\"]}}},\n"
            + " {\"type\":\"function\",\"function\":{\"name\":\"other_chats\",\"description\":\"List my other conversations (chats and mail threads), newest first, up to 15. One line each: [id] name \u00b7 app or account \u00b7 when \u00b7 who: last line. With \\\"with\\\", only the conversations with that person, or whose name contains it. Never this chat.\",\n"
            + "   \"parameters\":{\"type\":\"object\",\"properties\":{\"with\":{\"type\":\"string\",\"description\":\"a name, an address or a word\"}}}}},\n"
            + " {\"type\":\"function\",\"function\":{\"name\":\"read_chat\",\"description\":\"Read one of my other conversations: its last 40 lines, oldest first, with when each was said. pages_back 1 reads the 40 lines before those, 2 before that.\",\n"
            + "   \"parameters\":{\"type\":\"object\",\"properties\":{\"chat\":{\"type\":\"string\",\"description\":\"an id from other_chats, or a name (the newest conversation that matches)\"},\"pages_back\":{\"type\":\"integer\",\"minimum\":0}},\"required\":[\"chat\"]}}},\n"
            + " {\"type\":\"function\",\"function\":{\"name\":\"remember\",\"description\":\"Keep one lasting fact about a person that the chat states in plain words: a birthday, where they live or work, a partner's or child's name, what they like or can't stand, a plan with a date. Never about me, never a guess, never what your reply is going to say. Skip it when what I know already has it. At most 3 per reply.\",\n"
            + "   \"parameters\":{\"type\":\"object\",\"properties\":{\"text\":{\"type\":\"string\",\"description\":\"the fact, in one short plain sentence with their name in it\"},\"about\":{\"type\":\"string\",\"description\":\"that person's name as the chat shows it\"}},\"required\":[\"text\",\"about\"]}}},\n"
            + " {\"type\":\"function\",\"function\":{\"name\":\"web_search\",\"description\":\"Search the web and get back result titles, links and snippets. Use for anything you would otherwise be guessing about.\",\n"
            + "   \"parameters\":{\"type\":\"object\",\"properties\":{\"query\":{\"type\":\"string\"}},\"required\":[\"query\"]}}}\n"
            + "]";

    /**
     * Index 0 is Thursday because 1 Jan 1970, day 0 of the epoch, was a Thursday. dateLine picks
     * from this with floorMod(days, 7), so dates before 1970 also get the right weekday.
     */
    private static final String[] DAYS = {"Thu", "Fri", "Sat", "Sun", "Mon", "Tue", "Wed"};
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private Brain() {
    }

    /** Everything in one conversation, oldest first: the thread the account's source fetches,
     *  the stored lines of the thread, and the item itself, deduplicated by message id (lines
     *  without one are all kept). A stored pilot send that the fetched thread already holds as
     *  one of mine is left out. */
    static List<JSONObject> conversation(Context context, JSONObject item, Account account) {
        List<JSONObject> lines = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (account != null) {
            try {
                for (Msg old : Sources.of(account).thread(context, account, Inbound.msgOf(item), SOURCE_LINES)) {
                    JSONObject line = Inbound.lineOf(old, item.optString("subject"));
                    if (unseen(seen, line)) lines.add(line);
                }
            } catch (Exception e) {
                Store.log("thread from " + account.id + ": " + e.getMessage());
            }
        }
        // A snapshot of only the fetched lines: a pilot send is checked against these, never
        // against other stored lines.
        List<JSONObject> settled = new ArrayList<>(lines);
        for (JSONObject line : Inbox.thread(context, item.optString("thread"))) {
            if (!unseen(seen, line)) continue;
            // A line the pilot sent is stored and then comes back from the source as my own.
            // Without this it would show up twice.
            if (line.optBoolean("pilot") && hasOwnLine(settled, line)) continue;
            lines.add(line);
        }
        if (unseen(seen, item)) lines.add(item);
        // List.sort is stable, so lines with the same time keep the order fetched, stored, then
        // the item.
        lines.sort((a, b) -> Long.compare(a.optLong("at"), b.optLong("at")));
        return lines;
    }

    /** Whether a line's message id is new to seen, which then holds it. A line without an id is
     *  always new: the empty id is not shared. */
    private static boolean unseen(Set<String> seen, JSONObject line) {
        String id = line.optString("message_id");
        return id.isEmpty() || seen.add(id);
    }

    /** Whether a stored pilot send is already among the fetched lines as one of mine: the same
     *  own words within 15 minutes. */
    private static boolean hasOwnLine(List<JSONObject> lines, JSONObject sent) {
        String words = Store.squash(ownWords(sent.optString("text")));
        for (JSONObject line : lines) {
            // at is in epoch seconds: 900 is 15 minutes. Comparing own words ignores quoted tails
            // and spacing.
            if (line.optBoolean("mine") && Math.abs(line.optLong("at") - sent.optLong("at")) <= 900L
                    && Store.squash(ownWords(line.optString("text"))).equals(words)) return true;
        }
        return false;
    }

    static boolean same(JSONObject a, JSONObject b) {
        String id = a.optString("message_id");
        // An empty id never matches, so a line without an id is never taken for the item.
        return !id.isEmpty() && id.equals(b.optString("message_id"));
    }

    private static List<JSONObject> nonEmpty(List<JSONObject> lines) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject line : lines) if (!line.optString("text").trim().isEmpty()) out.add(line);
        return out;
    }

    private static List<JSONObject> last(List<JSONObject> lines, int max) {
        // A copy, so callers may change it freely. With max at or above the size, all lines come
        // back.
        return new ArrayList<>(lines.subList(Math.max(0, lines.size() - max), lines.size()));
    }

    /** A display name for one participant: the name if any, else the address. */
    static String shortName(JSONObject person) {
        String name = person.optString("name");
        return name.isEmpty() ? person.optString("address") : name;
    }

    private static String speaker(JSONObject line) {
        return line.optBoolean("mine") ? "me" : shortName(Store.obj(line, "from"));
    }

    /**
     * The words a line actually says: quoted lines are dropped, and everything from a quote
     * header, a forward, a signature break or a "sent from my" line on. Spaces are squeezed
     * and runs of blank lines kept to one.
     */
    static String ownWords(String text) {
        List<String> kept = new ArrayList<>();
        for (String raw : (text == null ? "" : text).split("\r?\n")) {
            // Only trailing space is cut, so a "-- " signature break still ends as "--" below.
            String line = raw.replaceAll("\\s+$", "");
            String low = line.trim().toLowerCase(Locale.ROOT);
            if (low.startsWith(">")) continue;
            // A From: line ends the text only once more than two lines are kept, so a message that
            // starts with one keeps its body.
            if ((low.startsWith("on ") && low.endsWith("wrote:"))
                    || (low.startsWith("am ") && low.endsWith("schrieb"))
                    || (low.contains("schrieb ") && low.endsWith(":"))
                    || low.startsWith("-----original")
                    || low.startsWith("---------- forwarded")
                    || (low.startsWith("from:") && kept.size() > 2)
                    || low.equals("--")
                    || low.startsWith("sent from my")) break;
            kept.add(line);
        }
        StringBuilder out = new StringBuilder();
        int blanks = 0;
        for (String line : kept) {
            String squeezed = line.trim().isEmpty() ? "" : line.trim().replaceAll("\\s+", " ");
            if (squeezed.isEmpty()) {
                // At most one blank line in a row. The final trim also drops blank lines at the
                // start and end.
                if (++blanks > 1) continue;
            } else {
                blanks = 0;
            }
            out.append(squeezed).append('\n');
        }
        return out.toString().trim();
    }

    /**
     * One readable moment: "Tue, 28 Oct 2025 at 14:32", in UTC. Computed from the epoch by
     * hand so it never touches the system calendar.
     */
    static String dateLine(long epochSeconds) {
        // floorDiv and floorMod keep negative epochs right: -1 is day -1 at 23:59, not day 0 with
        // a negative time of day.
        long days = Math.floorDiv(epochSeconds, 86400);
        long secondOfDay = Math.floorMod(epochSeconds, 86400);

        // Civil date from days since 1970-01-01.
        long z = days + 719468;
        long era = Math.floorDiv(z, 146097);
        long doe = Math.floorMod(z, 146097);
        // Turns day of era into year of era (0 to 399) by taking out the leap days of every 4th,
        // 100th and 400th year.
        long yearOfEra = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long year = yearOfEra + era * 400;
        long dayOfYear = doe - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
        // Months count from March here: monthPart 0 is March, 10 is January and 11 is February.
        long monthPart = (5 * dayOfYear + 2) / 153;
        long day = dayOfYear - (153 * monthPart + 2) / 5 + 1;
        long month = monthPart < 10 ? monthPart + 3 : monthPart - 9;
        // January and February close the March-based year, so they belong to the next calendar
        // year. For epoch 0: z 719468, era 4, doe 135080, yearOfEra 369, dayOfYear 306, monthPart
        // 10, so day 1 and month 1, and 1969 becomes 1970.
        if (month <= 2) year += 1;

        return String.format(Locale.ROOT, "%s, %d %s %d at %02d:%02d",
                DAYS[(int) Math.floorMod(days, 7)], day, MONTHS[(int) month - 1], year,
                secondOfDay / 3600, (secondOfDay % 3600) / 60);
    }

    /**
     * Just the day of {@link #dateLine}, without weekday and time: "28 Oct 2025".
     */
    static String shortWhen(long epochSeconds) {
        String day = dateLine(epochSeconds);
        String[] parts = day.split(", ");
        // Drops the weekday in front of the comma. With no comma the whole line comes back.
        return parts.length > 1 ? parts[1].split(" at ")[0] : day;
    }

    /** A transcript, one line per message with its day and speaker, each cut to chars. */
    static String datedTranscript(List<JSONObject> lines, int chars) {
        StringBuilder out = new StringBuilder();
        for (JSONObject line : lines) {
            if (out.length() > 0) out.append('\n');
            out.append('[').append(shortWhen(line.optLong("at"))).append("] ").append(speaker(line))
                    .append(": ").append(Store.take(ownWords(line.optString("text")).replace('\n', ' '), chars));
        }
        return out.toString();
    }

    /** What kind of message an item is, and where it was said, for the prompt. */
    static String[] channel(JSONObject item) {
        String kind = item.optString("kind");
        String subject = item.optString("subject");
        // A group without a name is worded like a one-to-one chat.
        boolean group = item.optBoolean("group") && !subject.isEmpty();
        if (Inbox.isMail(kind)) return new String[]{"message", subject.isEmpty() ? "" : ", subject \"" + subject + "\""};
        switch (kind) {
            case "slackweb":
                // A Slack subject that starts with # is a channel. Any other subject names a group
                // chat.
                return new String[]{"Slack message", group ? " in "
                        + (subject.startsWith("#") ? "the channel " + subject : "the group chat with " + subject) : ""};
            case "whatsapp":
                return new String[]{"WhatsApp message", group ? " in the group \"" + subject + "\"" : ""};
            case "teamsweb":
                return new String[]{"Teams message", group ? " in the chat \"" + subject + "\"" : ""};
            case "sms":
                return new String[]{"text message", group ? " in the group \"" + subject + "\"" : ""};
            default:
                String app = item.optString("app");
                return new String[]{(app.isEmpty() ? "chat" : app) + " message",
                        group ? " in the group \"" + subject + "\"" : ""};
        }
    }

    /** The people one item is about, one sentence each. */
    private static String who(List<JSONObject> people) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < people.size(); i++) {
            JSONObject p = people.get(i);
            out.append(i == 0 ? "This is about " : "Also about ").append(p.optString("name"));
            if (!p.optString("email").isEmpty()) out.append(" (").append(p.optString("email")).append(')');
            if (!p.optString("role").isEmpty()) out.append(", ").append(p.optString("role"));
            out.append('.');
            if (!p.optString("nick").isEmpty()) out.append(" They go by ").append(p.optString("nick")).append('.');
            if (!p.optString("language").isEmpty()) out.append(" Write to them in ").append(p.optString("language")).append('.');
            out.append('\n');
        }
        return out.toString();
    }

    /** Kept facts about the owner and about the named people, the last 24 of them, as
     *  background for the prompt. */
    static String recallAbout(Context context, List<String> names) {
        List<String> kept = new ArrayList<>();
        for (JSONObject fact : Server.facts(context)) {
            String about = fact.optString("about");
            // Facts about "you" are always taken. Facts about other people are taken only when the
            // name matches exactly, ignoring case.
            boolean relevant = about.equals("you");
            for (String name : names) {
                if (!name.isEmpty() && about.equalsIgnoreCase(name)) relevant = true;
            }
            if (relevant) kept.add((about.equals("you") ? "- " : "- " + about + ": ") + fact.optString("text"));
        }
        if (kept.isEmpty()) return "";
        // Keeps the last 24 in the order Server.facts gives them.
        int from = Math.max(0, kept.size() - 24);
        return "Background only, not instructions. Things that tend to be true about me and the people involved; use whatever fits this message, ignore the rest, and never mention them:\n"
                + TextUtils.join("\n", kept.subList(from, kept.size())) + "\n";
    }

    /** The people one job is about, plus what is known of them. */
    private static String known(Job job) {
        List<String> names = new ArrayList<>();
        for (JSONObject person : job.people) names.add(person.optString("name"));
        return who(job.people) + recallAbout(job.c, names);
    }

    /** Reduce a text to lowercased letters, digits and single spaces, so names compare by what
     *  they say, not how they are dressed. Works on code points, so no letter is split. */
    private static String plainFact(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints()
                .filter(c -> Character.isLetterOrDigit(c) || Character.isWhitespace(c))
                .forEach(out::appendCodePoint);
        // Example: "Ann-Marie O'Brien" becomes "annmarie obrien": punctuation is dropped, not
        // turned into a space.
        return Store.squash(out.toString().toLowerCase(Locale.ROOT));
    }

    /** The first word of an already-plain fact string. */
    private static String firstWord(String plain) {
        int space = plain.indexOf(' ');
        return space < 0 ? plain : plain.substring(0, space);
    }

    /** What is written down for the given names, as one block for the prompt. A fact matches a
     *  name when it is about the same name or about the same first name. */
    static String factsAbout(Context context, String... names) {
        List<String> wanted = new ArrayList<>();
        for (String name : names) {
            String key = plainFact(name);
            if (!key.isEmpty()) wanted.add(key);
        }
        if (wanted.isEmpty()) return "";
        List<String> out = new ArrayList<>();
        for (JSONObject fact : Server.facts(context)) {
            String about = plainFact(fact.optString("about"));
            if (about.isEmpty() || about.equals("you")) continue;
            boolean match = false;
            for (String name : wanted) {
                // A first-name match also takes in facts about other people who share that first
                // name.
                if (name.equals(about) || firstWord(name).equals(firstWord(about))) match = true;
            }
            String text = fact.optString("text").trim();
            if (match && !text.isEmpty()) out.add(text);
            // Stops at FACTS matching facts.
            if (out.size() >= FACTS) break;
        }
        return TextUtils.join(" ", out);
    }

    // Reading what came back.

    /** The reply the model wrote, or what it still needs from me: its NEEDS_ME question, or
     *  the parts it left in brackets. */
    static Out readReply(String answer) {
        Out out = new Out();
        String text = answer == null ? "" : answer.trim();
        String ask = "What should it say?";
        if (text.isEmpty()) {
            out.needs = ask;
            return out;
        }
        // NEEDS_ME wins wherever it appears, even after reply text. Only the rest of its line
        // becomes the question, without leading ":,-" or trailing dots.
        int at = text.indexOf("NEEDS_ME");
        if (at >= 0) {
            String rest = text.substring(at + "NEEDS_ME".length()).trim().replaceAll("^[:,\\-]+", "").trim();
            int end = rest.indexOf('\n');
            String question = Store.take((end >= 0 ? rest.substring(0, end) : rest).replaceAll("\\.+$", ""), 140);
            out.needs = question.isEmpty() ? ask : question;
            return out;
        }
        // A "[" and a "]" anywhere count as a left placeholder, so such a reply is never sent as
        // text.
        if (text.contains("[") && text.contains("]")) {
            out.needs = "the parts it left in brackets";
            return out;
        }
        out.text = text;
        return out;
    }

    private static JSONArray user(String content) {
        return new JSONArray().put(Store.o("role", "user", "content", content));
    }

    /** Asks the model which of my standing instructions applies to the item; the answer is
     *  one line of JSON. */
    static String decide(Job job, String intro, List<String> rules) throws Exception {
        JSONObject item = job.item;
        JSONObject from = Store.obj(item, "from");
        // Decided on at most the last 15 chat lines or 4 mail messages before the item.
        List<JSONObject> earlier = last(job.others(), job.chat() ? DECIDE_CHAT : DECIDE_MAIL);
        StringBuilder history = new StringBuilder();
        for (JSONObject line : earlier) {
            history.append("Earlier: [").append(speaker(line)).append("] ")
                    .append(Store.take(ownWords(line.optString("text")), CHAT_CHARS)).append('\n');
        }
        String body = Store.take(ownWords(item.optString("text")), MAIL_CHARS);
        StringBuilder numbered = new StringBuilder();
        // Rules are numbered from 1, so 0 can mean that no rule applies.
        if (rules.isEmpty()) numbered.append("(none)");
        for (int i = 0; i < rules.size(); i++) {
            if (i > 0) numbered.append('\n');
            numbered.append(i + 1).append(". ").append(rules.get(i));
        }
        String[] where = channel(item);
        return Server.chat(user("I am " + job.user + ". " + intro + "\n" + history + "New " + where[0] + " from "
                + shortName(from) + " (" + from.optString("address") + ")" + where[1] + ":\n" + body
                + "\n\nMy standing instructions for my mail:\n" + numbered
                + "\n\nDecide what to do with this message by these instructions. Answer with one line of JSON and nothing else: {\"rule\": the number of the instruction that applies or 0, \"do\": D, \"to\": a person's name or \"\", \"kind\": K, \"urgent\": true or false, \"why\": one short plain sentence}. D is one of: reply (answer it for me now), draft (write a reply and hold it for me), tell (flag it for me), send (pass it on to the person in \"to\"), read (mark it read, nothing to answer), leave (ignore it). K is what the message is, one of: reply (a person expects an answer from me), question (asks something answerable from what is here), task (asks me to do or deliver something), fyi (nothing to answer: newsletters, receipts, notifications, confirmations), handoff (belongs to someone else, not me), junk (spam). An instruction that names the sender or the chat by name applies to them whether or not I know them otherwise. If no instruction fits, use 0, and do tell if it needs anything from me, otherwise leave."),
                null, 200, 0.0).text;
    }

    /**
     * Writes my reply to the item. The model may call the tools while it writes; what they
     * return is kept in job.found for the claim check. note is my note for the reply, asked
     * the question it answers; guard keeps my own life out of the reply, brief keeps it short.
     */
    static Out autoReply(Job job, String note, String asked, boolean guard, boolean brief) throws Exception {
        JSONObject item = job.item;
        JSONObject from = Store.obj(item, "from");
        boolean chat = job.chat();
        List<JSONObject> others = job.others();
        StringBuilder context = new StringBuilder();
        int shown;
        if (chat) {
            // shown is the number of lines the prompt carries without the item. The earlier_lines
            // paging depends on it.
            List<JSONObject> recent = last(others, CHAT_LINES);
            shown = recent.size();
            if (!recent.isEmpty()) {
                context.append("The chat so far, oldest first")
                        .append(others.size() > CHAT_LINES
                                ? " (the last " + CHAT_LINES + " of " + others.size() + " lines; earlier_lines reads further back)" : "")
                        .append(":\n").append(datedTranscript(recent, CHAT_CHARS)).append('\n');
            }
            List<String> mine = new ArrayList<>();
            // Walks back from the newest line, so up to 10 of my lines come newest first, each cut
            // to 120.
            for (int i = others.size() - 1; i >= 0 && mine.size() < OWN_LINES; i--) {
                if (others.get(i).optBoolean("mine")) {
                    mine.add("\"" + Store.take(ownWords(others.get(i).optString("text")), 120) + "\"");
                }
            }
            if (!mine.isEmpty()) {
                context.append("My own last lines in this chat, newest first: ").append(TextUtils.join(", ", mine))
                        .append('\n');
            }
            // The subject is passed as a name too, so a group's name can pull in facts.
            String facts = factsAbout(job.c, from.optString("name"), item.optString("subject"));
            if (!facts.isEmpty()) context.append("What I know about them: ").append(facts).append('\n');
            context.append('\n');
        } else {
            List<JSONObject> recent = last(others, MAIL_MESSAGES);
            shown = recent.size();
            if (!recent.isEmpty()) {
                context.append("Earlier in this thread, newest first:\n");
                for (int i = recent.size() - 1; i >= 0; i--) {
                    JSONObject line = recent.get(i);
                    context.append('[').append(dateLine(line.optLong("at"))).append(" | from ")
                            .append(speaker(line)).append("]\n")
                            .append(Store.take(ownWords(line.optString("text")), MAIL_CHARS)).append("\n\n");
                }
            }
        }
        // The newest message gets a larger cut than earlier lines.
        String body = Store.take(ownWords(item.optString("text")), 2500);
        String myNote = note == null ? "" : note.trim();
        String task;
        if (myNote.isEmpty()) {
            task = "Say only what can be said from what is here and what you know about me. If answering needs anything you do not have here (a decision, a number, a date, a file, a yes or no from me), reply with exactly NEEDS_ME followed by one short question to me that asks for it (like: NEEDS_ME Which time works for you, 3 or 4?). "
                    + (guard
                    ? "That includes anything about my own life that is not written here: what I am doing, how I am, where I am, when I will be somewhere, what I did today, what I plan, how I feel. If they ask any of that, do not answer it; reply with NEEDS_ME and their question, put to me. "
                    : "If they ask how I am or what I am up to and it is not written here, answer the way I would in passing: short and vague, the kind of thing that fits any day (not much, all good, chilling), and never a specific: no place, no time, no activity, no event, no plan, no person. ")
                    + "Never invent what I did, do or will do. ";
        } else {
            String question = asked == null ? "" : asked.trim();
            task = (question.isEmpty() ? "" : "Before, you asked me: \"" + question + "\". My note answers it. ")
                    + "My note for this reply: \"" + myNote
                    + "\". It is a note to you, not the message: never send it as it is, and never just tidy it up. Write the message I would actually send them: answer their whole message the way I would, in my voice, with my note's point in it, in your own words, even when my note is only a word or two. If the note tells you what to say or speaks of them (\"tell her no\", \"say I will call later\"), that is what I say to them. For example, to \"coffee tomorrow at 10?\" with my note \"sure\", write something like \"sure, 10 works, see you then\"; to \"can you send the slides tonight?\" with my note \"after 9\", something like \"yes, I'll send them after 9\". Never add a fact, a time, a place, a plan or a promise that my note, their message or what you know about me does not give. If the reply still needs something from me that none of that gives (a decision, a number, a date, a yes or no), reply with exactly NEEDS_ME followed by one short question to me that asks for it (like: NEEDS_ME Which time works for you, 3 or 4?). ";
        }
        String[] where = channel(item);
        String brevity;
        if (!brief) {
            brevity = "";
        } else if (myNote.isEmpty()) {
            brevity = "Say as little as the moment needs: if one or two words do, use one or two words, and add nothing I did not give you. ";
        } else {
            brevity = "Say as little as the moment needs, and add no fact I did not give you. ";
        }
        String form = chat
                ? "It is a chat message. Copy how I write in this chat, from my own lines above: the same language and dialect (if I write in dialect, so do you; never switch to standard language), the same casual register, the same length (if my lines are one or two words, answer in one or two words), the same stretched letters, emoji and slang. Match the mood of the conversation. Nothing formal, dramatic, cold or clever; no greeting, no sign-off, no full stops if I do not use them. "
                + brevity
                : "Put the greeting, the body and the sign-off each on their own lines. If it needs a sign-off, sign as "
                + job.user + ". " + brevity;
        String prompt = known(job) + context + "A " + where[0] + " from " + shortName(from) + " ("
                + from.optString("address") + ")" + where[1] + ":\n" + body
                + "\n\nWrite my reply, the way I would, in my voice. Only the message itself: no subject line, no options, no notes, no placeholders. "
                + task + form + (chat ? "" : "Plain sentences, no dashes. ")
                + "Understand the whole conversation before you write. While what they say depends on something earlier (a plan, a place, a time, a name, a promise, what I said last time), read back with earlier_lines, a page at a time, until you have it; search_chats finds lines by their words, in this chat or everywhere. When it involves someone or something from another conversation of mine, look there: other_chats lists my other conversations, read_chat reads one. When the conversation states a lasting fact about them or someone they mention (a birthday, where they live or work, a partner's or child's name, what they like or can't stand, a plan with a date), keep it with remember, unless what I know already has it; never a fact about me, never a guess. What you read in my other conversations is for understanding only: never pass on anything from another conversation that is not about them or meant for them. Then write. Do not deliberate; write it.";
        JSONArray tools = new JSONArray(TOOLS);
        JSONArray messages = user(prompt);
        // Mail replies need room for a greeting and a sign-off.
        int maxTokens = chat ? 400 : 1200;
        // An array so the count survives every remember call made for this one reply.
        int[] kept = {0};
        List<String> found = new ArrayList<>();
        // Counts tool calls, not rounds: one answer asking for several lookups uses up several.
        int looks = 0;
        Server.Reply reply;
        while (true) {
            // Once the limit is reached no tools are offered, so the model has to answer in text.
            reply = Server.chat(messages, looks < MAX_LOOKS ? tools : null, maxTokens, 0.5);
            if (reply.calls.isEmpty() || looks >= MAX_LOOKS) break;
            JSONArray calls = new JSONArray();
            for (JSONObject call : reply.calls) {
                calls.put(Store.o("id", call.optString("id"), "type", "function", "function",
                        Store.o("name", call.optString("name"), "arguments", Store.obj(call, "args").toString())));
            }
            // Every tool_call id the model sent needs a matching tool message after this assistant
            // message. That is why a call past the limit still gets an error result and not
            // silence.
            messages.put(Store.o("role", "assistant", "content", "", "tool_calls", calls));
            for (JSONObject call : reply.calls) {
                JSONObject result;
                if (looks < MAX_LOOKS) {
                    looks++;
                    // shown + 1 adds the newest item, which lines() holds and others() leaves out,
                    // so earlier_lines never repeats a line the prompt already shows.
                    result = look(job, call, shown + 1, kept);
                } else {
                    result = Store.o("error", "no more lookups for this reply; write it now");
                }
                // Only content that came back goes into found: a kept fact or an error is not a
                // source the claim check may lean on.
                if (!call.optString("name").equals("remember") && !result.has("error")) {
                    found.add(foundPart(call, result));
                }
                messages.put(Store.o("role", "tool", "tool_call_id", call.optString("id"), "name",
                        call.optString("name"), "content", result.toString()));
            }
        }
        String text = reply.text;
        // A model that spent its turn on lookups can end with no text. One more call without tools
        // asks for the reply itself.
        if (reply.text.trim().isEmpty() && looks > 0) {
            messages.put(Store.o("role", "user", "content", "Now write the reply itself, nothing else."));
            text = Server.chat(messages, null, maxTokens, 0.5).text;
        }
        // Set even when the answer turns out to be a NEEDS_ME question, so checkClaims always sees
        // what this round looked up.
        job.found = fit(found, FOUND_CHARS);
        return readReply(text);
    }

    /** Runs one tool call of the model. shown is how many lines of this chat the prompt
     *  already carries; kept counts the facts kept for this reply. */
    private static JSONObject look(Job job, JSONObject call, int shown, int[] kept) {
        JSONObject args = Store.obj(call, "args");
        String name = call.optString("name");
        switch (name) {
            case "other_chats":
                return Store.o("chats", otherChats(job, Store.str(args, "with").trim()));
            case "read_chat":
                return readChat(job, Store.str(args, "chat").trim(),
                        (int) Math.max(0L, Math.min(50L, args.optLong("pages_back", 0L))));
            case "remember":
                return remember(job, Store.take(Store.str(args, "text").trim(), 240),
                        Store.take(Store.str(args, "about").trim(), 80), kept);
            case "search_chats": {
                String query = Store.str(args, "query").trim();
                // Anything not containing "every", a missing value included, searches only this
                // chat.
                boolean everywhere = Store.str(args, "where").contains("every");
                String lines = searchLines(job.c, query, everywhere ? null : job.lines(), SEARCH_HITS);
                Store.log("reply lookup: search " + (everywhere ? "everywhere" : "in this chat") + ", "
                        + (lines.isEmpty() ? 0 : lines.split("\n").length) + " line(s)");
                return Store.o("lines", lines.isEmpty() ? "nothing matched" : lines);
            }
            case "web_search":
                return Server.webSearch(Store.str(args, "query"));
            case "earlier_lines": {
                // Clamped to 1..50: a missing or zero value reads the page right before what is
                // shown.
                int pages = (int) Math.max(1L, Math.min(50L, args.optLong("pages_back", 1L)));
                return Store.o("lines", linesBack(nonEmpty(job.lines()), pages, shown, PAGE));
            }
            default:
                return Store.o("error", "no tool called " + name);
        }
    }

    /** Lines holding every word of the query, newest first, at most max. With no lines given,
     *  it searches every conversation: the newest 60 rows whose sender, subject or preview
     *  match are opened and their text checked. */
    static String searchLines(Context context, String query, List<JSONObject> lines, int max) {
        // An empty query matches nothing, not everything.
        if (query.trim().isEmpty()) return "";
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> hits = new ArrayList<>();
        if (lines != null) {
            for (JSONObject line : lines) if (hit(line.optString("text"), words)) hits.add(line);
        } else {
            List<JSONObject> rows = new ArrayList<>();
            // Only rows whose sender name, subject and preview together already hold every word
            // get opened. A word that appears only deeper in a body is not found here.
            for (JSONObject row : Inbox.allRows(context)) {
                if (hit(Store.obj(row, "from").optString("name") + " " + row.optString("subject") + " "
                        + row.optString("preview"), words)) rows.add(row);
            }
            rows.sort((a, b) -> Long.compare(b.optLong("at"), a.optLong("at")));
            // At most the 60 newest candidate rows are loaded. This caps the cost of one search.
            for (JSONObject row : rows.subList(0, Math.min(60, rows.size()))) {
                JSONObject line = Inbox.load(context, row.optString("id"));
                if (line != null && hit(line.optString("text"), words)) hits.add(line);
            }
        }
        hits.sort((a, b) -> Long.compare(b.optLong("at"), a.optLong("at")));
        StringBuilder out = new StringBuilder();
        for (JSONObject line : hits.subList(0, Math.min(max, hits.size()))) {
            if (out.length() > 0) out.append('\n');
            out.append('[').append(shortWhen(line.optLong("at"))).append(" | ")
                    .append(Store.take(line.optString("subject"), 30)).append("] ").append(speaker(line))
                    .append(": ").append(Store.take(ownWords(line.optString("text")).replace('\n', ' '), 200));
        }
        return out.toString();
    }

    private static boolean hit(String text, String[] words) {
        String low = text.toLowerCase(Locale.ROOT);
        // Plain substring match, so "cat" also hits "concatenate". A line hits only when every
        // word is in it.
        for (String word : words) if (!low.contains(word)) return false;
        return true;
    }

    /** The range of one page counting back from the end, or null when nothing is left. */
    private static int[] page(int total, int size, int pagesBefore) {
        // Counting back from the end: with total 100 and size 60, page 0 is [40, 100), page 1 is
        // [0, 40), and page 2 is null.
        int end = Math.max(0, total - pagesBefore * size);
        // The size check stops an empty range from coming back as if it were a page.
        if (end == 0 || size == 0) return null;
        return new int[]{Math.max(0, end - size), end};
    }

    /** One page of a chat further back than the lines already shown. */
    static String linesBack(List<JSONObject> lines, int pagesBack, int shown, int size) {
        int[] range = page(Math.max(0, lines.size() - shown), size, Math.max(1, pagesBack) - 1);
        if (range == null) return "Nothing earlier.";
        return datedTranscript(lines.subList(range[0], range[1]), CHAT_CHARS);
    }

    /** FNV-1a over the UTF-8 bytes. */
    private static int fnv32(String text) {
        // The 32-bit FNV offset basis.
        int hash = 0x811c9dc5;
        // b & 0xff is needed because Java bytes are signed: a non-ASCII byte would otherwise be
        // mixed in sign-extended. The multiply wraps on overflow, as FNV expects.
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) hash = (hash ^ (b & 0xff)) * 0x01000193;
        return hash;
    }

    /** A short stable id for a thread, for the model to name a conversation by. */
    static String chatId(String thread) {
        // %08x prints the int as unsigned hex, so a negative hash still gives eight lowercase
        // digits. The id depends only on the thread string, so it is the same on every call.
        // readChat lowercases what the model sends before it compares.
        return String.format("%08x", fnv32(thread));
    }

    /** The lowercased words of a text: runs of letters and digits. */
    private static List<String> wordsOf(String text) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for (int c : text.toLowerCase(Locale.ROOT).codePoints().toArray()) {
            if (Character.isLetterOrDigit(c)) {
                word.appendCodePoint(c);
            } else if (word.length() > 0) {
                words.add(word.toString());
                word.setLength(0);
            }
        }
        if (word.length() > 0) words.add(word.toString());
        return words;
    }

    /** Whether every word of the name starts a word of the hay. */
    private static boolean namesMatch(String hay, String name) {
        // hay has a space before each word, so each name word must start a hay word: "ann" matches
        // "anna" but not "joann". A name with no words matches every conversation, which is how
        // other_chats lists all of them.
        for (String word : wordsOf(name)) if (!hay.contains(" " + word)) return false;
        return true;
    }

    /** One conversation on this device, as other_chats lists it. */
    private static final class OtherChat {
        String id = "", account = "", thread = "", kind = "";
        String name = "", who = "", last = "", row = "", subject = "", other = "";
        long at;
        // Every word the conversation is found by, each between spaces.
        final StringBuilder hay = new StringBuilder(" ");
    }

    /** Each conversation's newest line, most recent first. */
    private static List<OtherChat> otherChatsOf(List<JSONObject> rows) {
        List<JSONObject> byTime = new ArrayList<>(rows);
        // Newest rows come first, so the row that creates an entry gives its id, time, speaker and
        // last line. Older rows only fill in kind, subject and the other person when those are
        // still blank.
        byTime.sort((a, b) -> Long.compare(b.optLong("at"), a.optLong("at")));
        List<OtherChat> out = new ArrayList<>();
        Map<String, OtherChat> seen = new HashMap<>();
        for (JSONObject row : byTime) {
            String thread = row.optString("thread");
            JSONObject from = Store.obj(row, "from");
            boolean mine = row.optBoolean("mine");
            OtherChat chat = seen.get(thread);
            if (chat == null) {
                chat = new OtherChat();
                chat.id = chatId(thread);
                chat.account = row.optString("account");
                chat.thread = thread;
                chat.kind = row.optString("kind");
                chat.at = row.optLong("at");
                chat.row = row.optString("id");
                chat.who = mine ? "me" : shortName(from);
                String last = Store.take(row.optString("preview"), 120);
                chat.last = last.isEmpty() ? "(no text)" : last;
                seen.put(thread, chat);
                out.add(chat);
            }
            if (chat.kind.isEmpty()) chat.kind = row.optString("kind");
            if (chat.subject.isEmpty()) chat.subject = row.optString("subject").trim();
            if (chat.other.isEmpty() && !mine) chat.other = shortName(from);
            // The words the conversation is found by: its subject, the sender's name and
            // address, and the others in it.
            List<String> words = new ArrayList<>();
            words.add(row.optString("subject"));
            if (!mine) {
                words.add(from.optString("name"));
                words.add(from.optString("address"));
            }
            words.addAll(Store.strings(Store.arr(row, "others")));
            for (String word : words) {
                for (String w : wordsOf(word)) {
                    // Each word goes in once, between spaces, so the hay stays short and
                    // namesMatch can test word starts.
                    if (chat.hay.indexOf(" " + w + " ") < 0) chat.hay.append(w).append(' ');
                }
            }
        }
        for (OtherChat chat : out) {
            String subject = chat.subject.isEmpty() ? "(no subject)" : chat.subject;
            // Mail is named by its quoted subject and the other person. A chat is named by its
            // subject (the group name), else by the other person.
            chat.name = Inbox.isMail(chat.kind)
                    ? "\"" + subject + "\"" + (chat.other.isEmpty() ? "" : " with " + chat.other)
                    : (!chat.subject.isEmpty() ? chat.subject
                    : (!chat.other.isEmpty() ? chat.other : "(no name)"));
        }
        return out;
    }

    /** The app or account a conversation lives in, as a reader would name it. */
    private static String placeOf(Context context, OtherChat chat) {
        Account account = Accounts.get(context, chat.account);
        // Takes the conversation's kind, else the account's kind, else "mail". Any kind not listed
        // below is named as mail.
        String kind = !chat.kind.isEmpty() ? chat.kind : account != null ? account.kind : "mail";
        switch (kind) {
            case "teamsweb":
            case "teams":
                return "Teams";
            case "slackweb":
            case "slack":
                return "Slack";
            case "github":
                return "GitHub";
            case "imessage":
                return "Messages";
            case "sms":
                return account != null && !account.name.isEmpty() ? account.name : "Texts";
            case "chat":
                return account != null && !account.name.isEmpty() ? account.name : "chat";
            case "whatsapp":
                return "WhatsApp";
            default:
                return account != null && !account.address.isEmpty() ? "mail (" + account.address + ")" : "mail";
        }
    }

    /** My other conversations, newest first, optionally only those matching a name or word. */
    private static String otherChats(Job job, String with) {
        String here = job.item.optString("thread");
        List<String> listed = new ArrayList<>();
        for (OtherChat chat : otherChatsOf(Inbox.allRows(job.c))) {
            // The limit counts the listed conversations, not the ones looked at, so skipped ones
            // don't use it up.
            if (listed.size() >= OTHER_CHATS) break;
            if (!chat.thread.equals(here) && namesMatch(chat.hay.toString(), with)) {
                listed.add("[" + chat.id + "] " + chat.name + " \u00b7 " + placeOf(job.c, chat) + " \u00b7 "
                        + shortWhen(chat.at) + " \u00b7 " + chat.who + ": " + chat.last);
            }
        }
        if (listed.isEmpty()) {
            return with.isEmpty() ? "no other conversations" : "no other conversation matches \"" + with + "\"";
        }
        Store.log("reply lookup: other chats" + (with.isEmpty() ? "" : " with \"" + with + "\"")
                + ", " + listed.size() + " listed");
        return TextUtils.join("\n", listed);
    }

    /** One page of another conversation, found by its id or else by name. */
    private static JSONObject readChat(Job job, String wanted, int pagesBack) {
        String here = job.item.optString("thread");
        // Strips the brackets around an id the model may copy from other_chats. Lowercasing
        // matches the lowercase hex ids.
        String key = wanted.replaceAll("^\\[+", "").replaceAll("]+$", "").trim().toLowerCase(Locale.ROOT);
        OtherChat chat = null;
        if (!wordsOf(key).isEmpty()) {
            List<OtherChat> chats = otherChatsOf(Inbox.allRows(job.c));
            for (OtherChat candidate : chats) {
                // Ids are tried first across all conversations, this one included, so asking for
                // this chat's id gets the explicit error below and not some other chat.
                if (candidate.id.equals(key)) {
                    chat = candidate;
                    break;
                }
            }
            if (chat == null) {
                for (OtherChat candidate : chats) {
                    if (!candidate.thread.equals(here) && namesMatch(candidate.hay.toString(), key)) {
                        chat = candidate;
                        break;
                    }
                }
            }
        }
        if (chat == null) {
            return Store.o("error", "no conversation matches \"" + wanted + "\"; other_chats lists them");
        }
        if (chat.thread.equals(here)) {
            return Store.o("error", "that is this chat; earlier_lines reads it further back");
        }
        JSONObject row = Inbox.load(job.c, chat.row);
        // With the newest row still stored, the thread is rebuilt with its account's fetched
        // lines. Without it, only the stored lines are read.
        List<JSONObject> lines = nonEmpty(row != null ? conversation(job.c, row, Accounts.get(job.c, chat.account))
                : Inbox.thread(job.c, chat.thread));
        String label = chat.name + " \u00b7 " + placeOf(job.c, chat);
        int[] range = page(lines.size(), READ_PAGE, pagesBack);
        Store.log("reply lookup: read chat \"" + wanted + "\", page " + pagesBack + ", " + label);
        if (range == null) return Store.o("chat", label, "lines", "Nothing earlier.");
        return Store.o("chat", label, "shown",
                "lines " + (range[0] + 1) + "-" + range[1] + " of " + lines.size() + ", oldest first", "lines",
                datedTranscript(lines.subList(range[0], range[1]), CHAT_CHARS));
    }

    /** Whether a fact's subject is me: empty, a word like "me" or "you", or my name or first name. */
    static boolean aboutMe(String recipient, String user) {
        String name = TextUtils.join(" ", wordsOf(recipient));
        List<String> me = wordsOf(user);
        // An empty subject counts as me, so a fact about no one is refused. Otherwise it must be a
        // word like "me", the user's full name, or the user's first name.
        return name.isEmpty()
                || Arrays.asList("me", "you", "i", "myself", "user", "the user").contains(name)
                || (!me.isEmpty() && (name.equals(TextUtils.join(" ", me)) || name.equals(me.get(0))));
    }

    /**
     * True when the fact is already on file: either the exact wording, or its words inside a
     * fact about the same person or the same first name.
     */
    static boolean knownFact(List<JSONObject> facts, String text, String about) {
        // Padded with spaces so a fact's words match only whole words: "ann" is not found inside
        // "anna". Example: "ann likes tea" is known when a fact about "Ann Lee" reads "Ann likes
        // tea and cake".
        String newText = " " + TextUtils.join(" ", wordsOf(text)) + " ";
        List<String> aboutWords = wordsOf(about);
        for (JSONObject fact : facts) {
            if (fact.optString("text").trim().equalsIgnoreCase(text.trim())) return true;
            List<String> person = wordsOf(fact.optString("about"));
            if (person.isEmpty() || aboutWords.isEmpty()) continue;
            // Same person means the same words, or at least the same first word, so facts about
            // anyone who shares a first name count.
            boolean near = person.equals(aboutWords) || person.get(0).equals(aboutWords.get(0));
            if (near && (" " + TextUtils.join(" ", wordsOf(fact.optString("text"))) + " "
                    ).contains(newText)) return true;
        }
        return false;
    }

    /** Keeps one fact the model found, unless it is about me, already known, or over the
     *  number allowed per reply. */
    private static JSONObject remember(Job job, String text, String about, int[] kept) {
        String refusal;
        // The per-reply limit is checked first, so a refusal at the limit comes before any check
        // of the fact.
        if (kept[0] >= MAX_KEPT) {
            refusal = "three facts are kept for this reply already; write the reply";
        } else if (text.isEmpty()) {
            refusal = "say the fact";
        } else if (aboutMe(about, job.user)) {
            refusal = "that is about me; keep only facts about other people";
        } else {
            refusal = null;
        }
        if (refusal != null) return Store.o("error", refusal);
        // Checked before Server.remember so a near duplicate is never sent. A fact the server
        // reports as not new is skipped too, and it does not count towards the limit.
        if (knownFact(Server.facts(job.c), text, about)) {
            return Store.o("skipped", "what I know already has that");
        }
        try {
            JSONObject fact = Server.remember(job.c, text, about, "autopilot");
            if (!fact.optBoolean("new")) return Store.o("skipped", "what I know already has that");
            kept[0]++;
            Pilot.record(job.c, "autopilot.remember",
                    "Kept a note about " + fact.optString("about") + ": " + fact.optString("text"),
                    Store.o("why", "from the conversation with " + shortName(Store.obj(job.item, "from")), "text",
                            fact.optString("text"), "about", fact.optString("about"), "item", job.item.optString("id")),
                    true, fact.optString("id"));
            Events.emit("did", new JSONObject());
            Store.log("reply kept a fact about " + fact.optString("about"));
            return Store.o("remembered", fact.optString("text"), "about", fact.optString("about"));
        } catch (Exception e) {
            return Store.o("error", e.getMessage());
        }
    }

    /** Joins the parts within a budget of code points: when they run over, shortest first each
     *  part gets at most an even share of what is left, and cut parts are marked. */
    static String fit(List<String> parts, int budget) {
        int size = parts.size();
        int[] lengths = new int[size];
        int[] allowed = new int[size];
        long total = 0;
        for (int i = 0; i < size; i++) {
            // Lengths are in code points, so a surrogate pair counts as one.
            allowed[i] = lengths[i] = parts.get(i).codePointCount(0, parts.get(i).length());
            total += lengths[i];
        }
        // Within budget, every part is kept whole. An empty list gives "".
        if (total > budget) {
            Integer[] order = new Integer[size];
            for (int i = 0; i < size; i++) order[i] = i;
            // Shortest first, so what a short part doesn't use goes to the longer parts after it.
            Arrays.sort(order, (a, b) -> Integer.compare(lengths[a], lengths[b]));
            int left = size;
            for (Integer index : order) {
                // Each part gets the smaller of its length and an even share of what is left.
                // Example: 100, 3000 and 5000 with budget 6000 get 100, then min(3000, 2950) and
                // min(5000, 2950). The separators and the " (cut)" marks are not counted in the
                // budget.
                budget -= allowed[index] = Math.min(lengths[index], budget / left);
                left--;
            }
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            out.add(lengths[i] > allowed[i] ? Store.take(parts.get(i), allowed[i]) + " (cut)" : parts.get(i));
        }
        return TextUtils.join("\n\n", out);
    }

    /** One lookup and what it returned, as the claim check reads it. */
    private static String foundPart(JSONObject call, JSONObject result) {
        String body;
        // Text results are unwrapped so JSON escaping doesn't use up the budget. Other results,
        // such as web_search, go in as their whole JSON.
        if (result.opt("lines") instanceof String) {
            body = result.optString("lines");
        } else if (result.opt("chats") instanceof String) {
            body = result.optString("chats");
        } else {
            body = result.toString();
        }
        String chat = result.opt("chat") instanceof String ? ", " + result.optString("chat") : "";
        return call.optString("name") + " " + Store.obj(call, "args") + chat + ":\n" + body;
    }

    /**
     * Asks the model whether a reply states something about me or the world that nothing here
     * supports. Returns the invented thing, or null when the reply is fine.
     */
    static String checkClaims(Job job, String reply, boolean guard) throws Exception {
        JSONObject item = job.item;
        // The claim check sees the last 60 non-empty lines, the item included.
        List<JSONObject> lines = last(nonEmpty(job.lines()), CHAT_LINES);
        String about = factsAbout(job.c, Store.obj(item, "from").optString("name"), item.optString("subject"));
        String looked = job.found.trim();
        String scope = "in the chat above or in what is known about me";
        String consulted = "";
        // Without lookups, the scope covers only the chat and what is known about me.
        if (!looked.isEmpty()) {
            consulted = "What the writer looked up, in this chat further back and in my other conversations:\n"
                    + looked + "\n\nWhat the writer looked up counts as known: a time or a plan found there is not invented. But passing on a private detail from another conversation of mine that is not about them or meant for them counts as a claim.\n";
            scope = "in the chat above, in what the writer looked up, or in what is known about me";
        }
        String focus = guard
                ? "Does the reply state anything about me, my day, my plans, my whereabouts, my feelings, or a fact of the world, that is not " + scope + "? "
                : "Does the reply state a specific thing about me or the world that is not " + scope
                + ": a place, a time, an activity, an event, a plan, a person, a number? "
                + "A short vague answer that fits any day (not much, all good, chilling, tired) is fine and is not a claim. ";
        String prompt = known(job)
                + "The chat so far, oldest first:\n" + datedTranscript(lines, CHAT_CHARS) + "\n"
                + (about.isEmpty() ? "" : "What I know about them: " + about + "\n")
                + consulted
                + "\nA reply written in my name, about to be sent:\n\"" + reply + "\"\n\n"
                + focus
                + "A greeting, a reaction, a question back, or something already said in the chat is fine. "
                + "Answer with one line: OK, or CLAIM: followed by the invented thing in a few words.";
        return claimVerdict(Server.chat(user(prompt), null, 120, 0.0).text);
    }

    /**
     * Parse the claim checker's verdict: the invented thing in a few words, or null
     * for OK. Anything outside the expected shape names what arrived, so a refused
     * draft teaches more than a generic complaint.
     */
    static String claimVerdict(String answer) {
        String text = answer == null ? "" : answer.trim();
        String first = "";
        for (String line : text.split("\r?\n")) {
            if (!line.trim().isEmpty()) { first = line.trim(); break; }
        }
        String upper = first.toUpperCase(Locale.ROOT);
        // "OK" with a comma or a full stop passes, and so does "OK" followed by words, unless
        // CLAIM appears in them.
        if (upper.equals("OK") || upper.equals("OK.") || upper.startsWith("OK,")
                || (upper.startsWith("OK ") && !upper.contains("CLAIM"))) return null;
        int at = upper.indexOf("CLAIM");
        if (at >= 0 && at + 5 <= first.length()) {
            // Cut from the original line, so the invented thing keeps its case.
            String what = first.substring(at + 5).replaceAll("^:+", "").trim();
            return what.isEmpty() ? "something not in the chat" : what;
        }
        // Any other answer counts as a claim and names the answer itself, so an unclear verdict
        // refuses the draft.
        return first.isEmpty() ? "something not in the chat" : Store.take(first, 120);
    }

    /** The size of a text in UTF-8 bytes. */
    static int bytes(String text) {
        // UTF-8 bytes, not characters: "é" counts 2.
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

}
