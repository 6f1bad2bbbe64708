package io.jalberen.app.pilot;

import org.json.JSONObject;

/** Hands events to the one attached Sink, if any. There is no buffering:
 * an event with no Sink attached is dropped. */
public final class Events {

    public interface Sink { void emit(String type, JSONObject payload); }

    private static volatile Sink sink;

    private Events() {}

    public static void attach(Sink next) { sink = next; }
    /**
     * Clears only if still attached, so a late detach leaves a newer sink.
     */
    public static void detach(Sink was) { if (sink == was) sink = null; }

    public static void emit(String type, JSONObject payload) {
        // Read once; a concurrent detach can't null it mid-call.
        Sink current = sink;
        if (current == null) return;
        current.emit(type, payload == null ? new JSONObject() : payload);
    }
}
