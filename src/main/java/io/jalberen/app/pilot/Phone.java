package io.jalberen.app.pilot;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Helpers for the phone-backed accounts (SMS, chat notifications,
    contacts): the permissions they need, notification access, the status
    panel, and adding local accounts. */
final class Phone {
    private Phone() {
    }

    /** The permissions the SMS account asks for. */
    static final String[] SMS_PERMISSIONS = {
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS,
        Manifest.permission.SEND_SMS,
    };

    static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Shared preferences for the phone-backed accounts. */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pilot-phone", Context.MODE_PRIVATE);
    }

    /**
     * Lists the missing permissions in the order of SMS_PERMISSIONS; the array is empty when all
     * are granted.
     */
    static JSONArray smsNeeded(Context context) {
        JSONArray out = new JSONArray();
        for (String permission : SMS_PERMISSIONS) {
            if (!granted(context, permission)) {
                out.put(permission);
            }
        }
        return out;
    }

    /** There is no runtime permission for notification listening: it is
        granted in system settings, so the state is looked up here. */
    static boolean notificationAccess(Context context) {
        ComponentName us = new ComponentName(context, ChatListener.class);
        // From API 27 the manager answers directly. Older versions keep a colon-separated list of
        // flattened component names in a secure setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            return manager != null && manager.isNotificationListenerAccessGranted(us);
        }
        String flat = Settings.Secure.getString(
                context.getContentResolver(), "enabled_notification_listeners");
        if (flat == null) {
            return false;
        }
        for (String entry : flat.split(":")) {
            // A malformed entry unflattens to null, which never equals our component.
            if (us.equals(ComponentName.unflattenFromString(entry))) {
                return true;
            }
        }
        return false;
    }

    /** The state of SMS, chat, contacts, notifications and battery
        optimization, with the permissions each still misses. */
    static JSONObject status(Context context) throws JSONException {
        JSONArray needed = smsNeeded(context);
        JSONObject sms = new JSONObject().put("connected",
                Accounts.get(context, "sms") != null)
                .put("permissions", needed);

        JSONObject chat = new JSONObject()
                .put("on", Accounts.get(context, "chat") != null)
                .put("access", notificationAccess(context));

        boolean contactsGranted = granted(context, Manifest.permission.READ_CONTACTS);
        JSONArray contactsPerms = new JSONArray();
        if (!contactsGranted) {
            contactsPerms.put(Manifest.permission.READ_CONTACTS);
        }
        JSONObject contacts = new JSONObject().put("granted", contactsGranted)
                .put("permissions", contactsPerms);

        /* Posting notifications needs a runtime grant since API 33. */
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // With no NotificationManager, notifications are treated as enabled.
        boolean notificationsOn = manager == null || manager.areNotificationsEnabled();
        JSONArray notifPerms = new JSONArray();
        // POST_NOTIFICATIONS is listed as missing only on API 33 and up. Below that, "granted"
        // reflects only areNotificationsEnabled().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !granted(context, Manifest.permission.POST_NOTIFICATIONS)) {
            notifPerms.put(Manifest.permission.POST_NOTIFICATIONS);
        }
        JSONObject notifications = new JSONObject().put("granted", notificationsOn)
                .put("permissions", notifPerms);

        PowerManager power = context.getSystemService(PowerManager.class);
        // Without a PowerManager the app is reported as restricted.
        boolean unrestricted = power != null
                && power.isIgnoringBatteryOptimizations(context.getPackageName());
        JSONObject battery = new JSONObject().put("unrestricted", unrestricted);

        return new JSONObject().put("sms", sms).put("chat", chat)
                .put("contacts", contacts).put("notifications", notifications)
                .put("battery", battery);
    }

    /** Add a local account with no sign-in and save it; the unsaved
        account comes back when saving gives nothing. */
    static Account add(Context context, String slug, String kind, String name) {
        Account account = new Account();
        account.id = slug;
        account.kind = kind;
        account.name = name;
        try {
            // "added" is in seconds, the same unit fresh() uses for checked.
            account.settings.put("auth", "none").put("sent_copy", "auto")
                    .put("added", System.currentTimeMillis() / 1000);
        } catch (JSONException ignored) {
            // cannot happen
        }
        Account saved = Accounts.save(context, account);
        // The account comes back unsaved when saving returns null.
        return saved != null ? saved : account;
    }

    /** Mark the account as checked now, with no error. */
    static void fresh(Context context, Account account) {
        account.checked = System.currentTimeMillis() / 1000;
        Accounts.setState(context, account.id, account.checked, "", account.unread);
    }

    /** The account's settings merged with its id, kind, name, address
        and state. */
    static JSONObject json(Account account) throws JSONException {
        JSONObject out = new JSONObject();
        Iterator<String> keys = account.settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Settings are copied first, so id, kind, name, address and state below replace any
            // settings keys with those names.
            out.put(key, account.settings.get(key));
        }
        return out.put("id", account.id).put("kind", account.kind)
                .put("name", account.name).put("address", account.address)
                .put("state", state(account));
    }

    static JSONObject state(Account account) throws JSONException {
        return new JSONObject()
                .put("checked", account.checked)
                .put("error", account.error)
                .put("unread", account.unread);
    }
}
