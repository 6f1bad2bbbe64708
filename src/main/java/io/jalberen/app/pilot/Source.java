package io.jalberen.app.pilot;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/** A platform Jalberen reads, replies on and writes drafts for. */
public interface Source {

    /** New messages on the account. */
    List<Msg> poll(Context c, Account a) throws Exception;

    /** Up to {@code n} messages of m's conversation. */
    List<Msg> thread(Context c, Account a, Msg m, int n) throws Exception;

    /** Send a reply to m over its account. */
    void reply(Context c, Account a, Msg m, String text) throws Exception;

    /** Leave an unsent draft in m's reply box. */
    void draft(Context c, Account a, Msg m, String text) throws Exception;

    /** File m away. Optional: by default it can't be done. */
    default void archive(Context c, Account a, Msg m) throws Exception {
        throw new UnsupportedOperationException("This can't be archived from the phone.");
    }

    /** Mark m read or unread on its own account. Optional. */
    default void setRead(Context c, Account a, Msg m, boolean read) throws Exception {}

    /**
     * A command addressed to this source by operation name. A source that
     * does not handle the operation returns NOT_MINE.
     */
    default Object command(Context c, String op, JSONObject p) throws Exception {
        // By default no operation is handled.
        return NOT_MINE;
    }

    /**
     * A sentinel compared by identity, so no real result can equal it. Handled commands with
     * nothing to return use JSONObject.NULL instead.
     */
    Object NOT_MINE = new Object();
}
