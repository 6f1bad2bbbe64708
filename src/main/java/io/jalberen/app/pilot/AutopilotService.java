package io.jalberen.app.pilot;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import io.jalberen.app.MainActivity;
import io.jalberen.app.R;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Autopilot, on the phone: a foreground service that runs while Autopilot is on and
 * stops itself when it is turned off.
 * <p>
 * Three things happen here:
 * <ul>
 *   <li><b>The worker</b> drains the Pilot queue under its own wake lock.</li>
 *   <li><b>The poller</b> checks the inboxes. It and the worker hold <i>separate</i> wake
 *       locks, so a poll never waits behind a triage.</li>
 *   <li><b>The alarm</b> brings the poller back within a minute.</li>
 * </ul>
 */
public class AutopilotService extends Service {

  /** The channel the ongoing notification sits on. */
  private static final String ON = "autopilot";
  /** The channel of things that need the user. */
  private static final String WAITS = "needs";

  /**
   * Separate notification ids, so cancelling the waiting notice never takes down the ongoing one.
   */
  private static final int ONGOING = 1;
  private static final int WAITING = 2;

  /** Set while the service is running, so the app can kick it without binding. */
  private static volatile AutopilotService running;

  /**
   * Static, so poke() can take the work lock when no service is running, and a later instance
   * releases the same lock.
   */
  private static PowerManager.WakeLock workLock;
  private static PowerManager.WakeLock pollLock;

  private final LinkedBlockingQueue<String> work = new LinkedBlockingQueue<>();
  private final LinkedBlockingQueue<String> polls = new LinkedBlockingQueue<>();
  private Thread worker;
  private Thread poller;
  private volatile boolean stopped;

  @Override public void onCreate() {
    super.onCreate();
    channels(this);
    // If foreground fails, the service stops before running is set or any thread starts.
    if (!foreground()) { stopSelf(); return; }
    running = this;
    worker = new Thread(this::workLoop, "autopilot");
    poller = new Thread(this::pollLoop, "autopilot-poll");
    worker.start();
    poller.start();
    Store.log("Autopilot is on");
  }

  /**
   * A triage is queued, or the alarm asked for a poll. Wake the right thread, under a
   * lock, and stay alive.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // A command reaching an instance that failed to go foreground, or that was replaced, is
    // ignored and not restarted.
    if (running != this) return START_NOT_STICKY;
    if (!Pilot.settings(this).optBoolean("on")) { // turned off meanwhile
      stopSelf();
      return START_NOT_STICKY;
    }
    if (intent != null && "poll".equals(intent.getAction())) {
      // Held from here until the poller finishes its pass, so the phone stays awake between the
      // alarm and the pass.
      hold(lock(this, false), 2 * 60_000);
      polls.offer("");
    }
    // Every command also wakes the worker, including an alarm's poll.
    work.offer("");
    return START_STICKY; // the system brings us back if it must
  }

  /** Off: stop both threads, cancel the alarm and let go of the locks. */
  @Override public void onDestroy() {
    // Set before the interrupts, so a loop that misses the interrupt still exits at its next
    // check.
    stopped = true;
    if (running == this) running = null;
    if (worker != null) worker.interrupt();
    if (poller != null) poller.interrupt();
    try {
      // A timer for a service that no longer exists would still start it.
      ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarmIntent(this));
    } catch (Exception ignored) {}
    release(workLock);
    release(pollLock);
    Store.log("Autopilot is off");
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }

  /** Start Autopilot's engine. Asking twice brings up one service. */
  static void start(Context ctx) {
    var app = ctx.getApplicationContext();
    var intent = new Intent(app, AutopilotService.class);
    try {
      // From API 26 the service must call startForeground shortly after this; onCreate does that
      // in foreground().
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent);
      else app.startService(intent);
    } catch (Exception e) {
      Store.log("Autopilot could not start: " + e);
    }
  }

  /** Stop it. The service takes the notification down with it. */
  static void stop(Context ctx) {
    ctx.getApplicationContext().stopService(
        new Intent(ctx.getApplicationContext(), AutopilotService.class));
  }

  /** Make sure the engine is up if it should be. */
  static void ensure(Context ctx) {
    if (running == null && Pilot.settings(ctx).optBoolean("on")) start(ctx);
  }

  /**
   * Say a triage is waiting, and keep the phone awake for it. The hold is taken whether
   * or not a worker is alive to hand it to.
   */
  static void poke(Context ctx) {
    // The lock times out after two minutes if nothing releases it.
    hold(lock(ctx, true), 2 * 60_000);
    var service = running;
    if (service != null) service.work.offer("");
  }

  /** Check now: one account, or every one when the id is null or empty. */
  static void refresh(Context ctx, String accountId) {
    var service = running;
    // With no service running, the pass runs on a plain thread and takes no wake lock.
    if (service != null) service.polls.offer(accountId == null ? "" : accountId);
    else {
      var app = ctx.getApplicationContext();
      // Empty becomes null here because passAll treats only null as every account.
      new Thread(() -> passAll(app, accountId == null || accountId.isEmpty() ? null : accountId),
          "autopilot-refresh").start();
    }
  }

  // ── Wake locks ────────────────────────────────────────────────────────────────────────────

  /** One cached lock per purpose. */
  private static synchronized PowerManager.WakeLock lock(Context ctx, boolean forWork) {
    var lock = forWork ? workLock : pollLock;
    if (lock == null) {
      var pm = (PowerManager) ctx.getApplicationContext().getSystemService(POWER_SERVICE);
      // Not reference counted: one release drops the lock however many times it was acquired, and
      // a new acquire resets the timeout.
      lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            forWork ? "jalberen:autopilot" : "jalberen:check");
      lock.setReferenceCounted(false);
      if (forWork) workLock = lock; else pollLock = lock;
    }
    return lock;
  }

  /** Take a lock for at most the time given. */
  private static void hold(PowerManager.WakeLock lock, long millis) {
    // If acquiring fails, the work goes ahead without the lock.
    try { lock.acquire(millis); } catch (Exception ignored) {}
  }

  private static void release(PowerManager.WakeLock lock) {
    try { if (lock != null && lock.isHeld()) lock.release(); } catch (Exception ignored) {}
  }

  // ── Poller ────────────────────────────────────────────────────────────────────────────────

  /**
   * Check the inboxes, then again after a minute or whenever a refresh is asked for, for as
   * long as the engine runs. Each pass runs under the polling lock and gives it back.
   */
  private void pollLoop() {
    var app = getApplicationContext();
    String targeted = null;
    while (!stopped) {
      // Capped at two minutes; a longer pass finishes without the lock.
      hold(lock(app, false), 2 * 60_000);
      try {
        passAll(app, targeted);
      } finally {
        release(pollLock);
      }
      // Rearmed after every pass. The same PendingIntent replaces the previous alarm, so only one
      // is ever pending.
      alarm(app);
      try {
        // A timeout gives null, so the next pass checks every account.
        targeted = polls.poll(60, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        return;
      }
      // An empty account id asks for every account, and so does more than one waiting
      // request; only a lone targeted refresh checks just its own account.
      if (targeted != null && (targeted.isEmpty() || !polls.isEmpty())) {
        polls.clear();
        targeted = null;
      }
    }
  }

  /** Wake this service in a minute. */
  private void alarm(Context app) {
    try {
      ((AlarmManager) getSystemService(ALARM_SERVICE)).setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + 60_000,
        alarmIntent(app));
    } catch (Exception e) {
      Store.log("no alarm: " + e);   // the loop's own 60-second wait still runs
    }
  }

  private static PendingIntent alarmIntent(Context app) {
    var intent = new Intent(app, AutopilotService.class).setAction("poll");
    // Request code 1 and the "poll" action must stay the same here and in onDestroy, or the cancel
    // would not match the armed alarm.
    return PendingIntent.getService(app, 1, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Check the named account, or every one when the name is null. */
  static void passAll(Context ctx, String name) {
    for (var a : Accounts.all(ctx)) {
      // An id that matches no account checks nothing.
      if (name != null && !name.equals(a.id)) continue;
      pass(ctx, a);
    }
  }

  /**
   * One inbox, once. A failure is written onto the account, so one broken inbox never
   * stops another's poll.
   */
  static void pass(Context ctx, Account a) {
    try {
      Inbound.take(ctx, Sources.of(a).poll(ctx, a), true);
      // On success the error is cleared and unread is recounted from the inbox.
      Accounts.setState(ctx, a.id, Store.now(), "", Inbox.unread(ctx, a.id));
    } catch (Throwable e) {
      var why = e.getMessage() == null || e.getMessage().isEmpty() ? e.toString() : e.getMessage();
      Store.log(a.kind + " " + a.name + ": " + why);
      // Keeps the checked time from when the list was read, so a failure never moves it forward.
      Accounts.setState(ctx, a.id, a.checked, why, Inbox.unread(ctx, a.id));
    }
  }

  // ── Worker ────────────────────────────────────────────────────────────────────────────────

  /**
   * Drain the queue, one message at a time, for as long as the engine runs. A message that
   * fails three times is flagged in the inbox and leaves the queue.
   */
  private void workLoop() {
    var app = getApplicationContext();
    var failures = new HashMap<String, Integer>();
    int notable = 0;
    while (!stopped) {
      try {
        // The queued value is only a signal. Without one, the loop still looks at the queue every
        // 30 seconds.
        work.poll(30, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        return;
      }
      // One round reads the whole Pilot queue, so extra signals add nothing.
      work.clear();
      var queued = Pilot.queue(app);
      Pilot.queued = queued.size();
      // While Autopilot is off, the loop keeps idling. onStartCommand is what stops the service.
      if (!Pilot.settings(app).optBoolean("on")) {
        release(workLock);
        continue;
      }
      for (var id : queued) {
        if (stopped || !Pilot.settings(app).optBoolean("on")) break;
        // A snapshot, so notable counts only what handling this message added.
        var before = Pilot.flagged + Pilot.drafted;
        // Re-acquired for each message, which restarts the ten-minute cap.
        hold(lock(app, true), 10 * 60_000);
        try {
          Pilot.handle(app, id);
          Pilot.dropQueued(app, id);
          failures.remove(id);
        } catch (Throwable e) {
          var why = e.getMessage() == null || e.getMessage().isEmpty() ? e.toString() : e.getMessage();
          // A refusal is not this message's failure and counts no retry: let go of the lock
          // and wait, briefly when the server is only busy or unreachable.
          if (Server.isRefusal(why)) {
            Store.log("autopilot waits: " + why);
            release(workLock);
            // A busy or unreachable server waits 60 seconds; any other refusal waits five minutes.
            var soon = Server.BUSY.equals(why) || Server.DOWN.equals(why);
            nap(soon ? 60 : 60 * 5);
            break;
          }
          var n = failures.getOrDefault(id, 0) + 1;
          failures.put(id, n);
          Store.log("autopilot " + id + ": " + why + " (try " + n + ")");
          // Tries one and two nap and end the round, and the third parks the message. The counts
          // live only in memory and restart with the service.
          if (n < 3) { release(workLock); nap(60); break; }
          // Park it for the user as flagged.
          Inbox.setTriage(app, id, Store.o("kind", "reply", "urgent", false,
              "why", "could not be sorted: " + why, "at", Store.now(), "rule", ""));
          // Marked done and dropped from the queue, so it is never retried.
          Inbox.setDone(app, id, "flagged");
          Pilot.dropQueued(app, id);
          failures.remove(id);
          Pilot.bump("flagged");
          Events.emit("inbox", Store.o("account", "", "added", 0));
        }
        // Carried across rounds until a notification is shown.
        notable += Pilot.flagged + Pilot.drafted - before;
      }
      Pilot.queued = Pilot.queue(app).size();
      // The notification tells what is waiting for the user.
      if (notable > 0) { notable = 0; tell(app); }
      else if (waiting(app)[0] + waiting(app)[1] == 0) cancelTell(app);
      // Released after every round, even an empty one.
      release(workLock);
    }
  }

  /** Sleep for the given seconds, outside any wake lock. */
  private void nap(int sec) {
    // Restores the interrupt, so the next work.poll throws and the loop returns.
    try { Thread.sleep(sec * 1000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  // ── Notifications ────────────────────────────────────────────────────────────────────────

  private static void channels(Context ctx) {
    // Channels exist only from API 26, and builder() uses them only there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    var nm = ctx.getSystemService(NotificationManager.class);

    // Quiet: the ongoing notification needs no attention.
    var on = new NotificationChannel(ON, "Autopilot", NotificationManager.IMPORTANCE_LOW);
    on.setDescription("Shows while Autopilot is on.");
    on.setShowBadge(false);

    var waits = new NotificationChannel(WAITS, "Messages that need you",
                                        NotificationManager.IMPORTANCE_DEFAULT);
    waits.setDescription("Messages Autopilot held or flagged for you.");

    nm.createNotificationChannel(on);
    nm.createNotificationChannel(waits);
  }

  private static Notification.Builder builder(Context ctx, String channel) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(ctx, channel)
                                                          : new Notification.Builder(ctx);
  }

  /** Open Autopilot when it is tapped — what both notifications promise. */
  private static PendingIntent openAutopilot(Context ctx) {
    var open = new Intent(ctx, MainActivity.class)
        .putExtra("open", "automations")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0, with FLAG_UPDATE_CURRENT, means both notifications share one PendingIntent.
    return PendingIntent.getActivity(ctx, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The ongoing notification. Returns whether foreground really happened, so onCreate can
   * stop a service the system would not let into the foreground.
   */
  private boolean foreground() {
    var n = builder(this, ON)
        .setSmallIcon(R.drawable.ic_pilot)
        .setContentTitle("Autopilot is on")
        .setOngoing(true)
        .setShowWhen(false)
        .setContentIntent(openAutopilot(this))
        .build();
    try {
      // From API 34 a type is required, and it must be one the manifest declares for this service.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        startForeground(ONGOING, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else
        startForeground(ONGOING, n);
      return true;
    } catch (Exception e) {
      Store.log("Autopilot could not show its notification: " + e);
      return false;
    }
  }

  /** Count what is waiting: messages we flagged, and drafts ready to send. */
  private static int[] waiting(Context ctx) {
    int flagged = 0, drafts = 0;
    for (var r : Inbox.rows(ctx, Accounts.ids(ctx))) {
      // A row with a draft counts only as a draft, even if it is also flagged.
      if (r.optBoolean("has_draft")) { drafts++; continue; }
      if (r.optString("done").equals("flagged")) flagged++;
    }
    return new int[] { flagged, drafts };
  }

  /** Say what is waiting, or take it back down when nothing is. */
  private static void tell(Context ctx) {
    var w = waiting(ctx);
    if (w[0] + w[1] == 0) { cancelTell(ctx); return; }

    var parts = new StringBuilder();
    // For example, 2 flagged and 1 draft read "2 messages need you, 1 draft ready".
    if (w[0] > 0) parts.append(w[0]).append(w[0] == 1 ? " message needs you" : " messages need you");
    if (w[1] > 0) parts.append(parts.length() > 0 ? ", " : "").append(w[1]).append(w[1] == 1 ? " draft ready" : " drafts ready");

    var n = builder(ctx, WAITS)
        .setSmallIcon(R.drawable.ic_pilot)
        .setContentTitle("Jalberen")
        .setContentText(parts.toString())
        .setAutoCancel(true)
        .setContentIntent(openAutopilot(ctx))
        .build();
    try {
      ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).notify(WAITING, n);
    } catch (Exception e) {
      Store.log("no notification: " + e);
    }
  }

  private static void cancelTell(Context ctx) {
    try {
      ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).cancel(WAITING);
    } catch (Exception ignored) {}
  }
}
