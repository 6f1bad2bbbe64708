package io.jalberen.app.pilot;

import android.content.ComponentName;
import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat connectors' feed: notifications that are already on the phone, handed to
 * {@link ChatSource} one at a time.
 */
public class ChatListener extends NotificationListenerService {

  /** The bound listener, or null while unbound. */
  static volatile ChatListener live;

  /** Runs chat reads one at a time, off the binder thread. */
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

  @Override public void onListenerConnected() {
    // Set before rescan, because rescan reads live and would otherwise ask for a rebind.
    live = this;
    rescan(getApplicationContext());
  }

  /**
   * Cleared only if it is still this instance, so a newer binding is kept.
   */
  @Override public void onListenerDisconnected() { if (live == this) live = null; }

  @Override public void onDestroy() { if (live == this) live = null; super.onDestroy(); }

  @Override public void onNotificationPosted(StatusBarNotification sbn) {
    var ctx = getApplicationContext();
    // On the single worker thread, posts and removals are handled in the order they arrive.
    run(() -> ChatSource.posted(ctx, sbn));
  }

  @Override public void onNotificationRemoved(StatusBarNotification sbn) {
    run(() -> ChatSource.gone(sbn));
  }

  /** Replay what is already in the tray, on the connector's own thread. */
  static void rescan(Context ctx) {
    var me = live;
    // Not bound: ask the system to bind the listener again.
    if (me == null) {
      // A refused rebind is ignored, and no replay happens until the listener connects.
      try { NotificationListenerService.requestRebind(new ComponentName(ctx, ChatListener.class)); }
      catch (RuntimeException ignored) {}
      return;
    }
    run(() -> {
      var now = me.getActiveNotifications();
      if (now != null) for (var s : now) ChatSource.posted(ctx, s);
    });
  }

  /**
   * Whether the tray still holds the notification with this key. When that cannot be
   * told, it counts as showing.
   */
  static boolean showing(String sbnKey) {
    var me = live;
    // With no listener bound, a notification counts as still showing.
    if (me == null) return true;
    try {
      var match = me.getActiveNotifications(new String[]{sbnKey});
      return match != null && match.length > 0 && match[0] != null;
    } catch (RuntimeException e) {
      return true;
    }
  }

  /**
   * Serialize extraction; a notification that cannot be read is logged and does not stop
   * the ones after it.
   */
  private static void run(Runnable body) {
    // One thread for all reads. Only RuntimeException is caught, so one bad notification never
    // stops the ones after it.
    WORK.execute(() -> {
      try { body.run(); } catch (RuntimeException e) {
        Log.w("Jalberen", "a chat notification could not be read", e);
      }
    });
  }
}
