package io.jalberen.app.pilot;

import java.util.List;

/** The platforms Jalberen reads. */
public final class Sources {

    private static final SmsSource SMS = new SmsSource();
    private static final ChatSource CHAT = new ChatSource();
    private static final MailSource MAIL = new MailSource();
    private static final TabSource TAB = new TabSource();

    /**
     * List.of is immutable, so all() hands it out directly. Mail comes last, since it answers
     * forget_account for any id.
     */
    private static final List<Source> ALL = List.of(SMS, CHAT, TAB, MAIL);

    private Sources() {}

    public static List<Source> all() { return ALL; }

    public static Source of(Account a) {
        // SmsSource.ID works as a case label because it is a compile-time constant. Any kind not
        // listed falls through to MAIL.
        switch (a.kind) {
            case "chat": return CHAT;
            case SmsSource.ID: return SMS;
            case "teamsweb":
            case "slackweb":
            case "whatsapp":
                return TAB;
        }
        return MAIL;
    }
}
