package io.jalberen.app.pilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the system's incoming texts to {@link SmsSource}, off the main thread. */
public final class SmsReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        // Storing the text reads files and contacts, so it runs on a thread of its own and the
        // broadcast is held open until it is done.
        PendingResult done = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try { SmsSource.received(app, intent); } finally { done.finish(); }
        }, "sms-in").start();
    }
}
