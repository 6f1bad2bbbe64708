package io.jalberen.app.pilot;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** Reads contact names for addresses and numbers. */
public final class Contacts {

    private Contacts() {}

    /** Saved name for an address or number, or null when none is on file,
     * Contacts is not granted, or the lookup fails. */
    public static String name(Context context, String address) {
        if (address == null) return null;
        if (!Phone.granted(context, Manifest.permission.READ_CONTACTS)) return null;
        String key = address.trim();
        // The scheme is dropped so the lookup gets the bare value, e.g. "tel:5551234" becomes
        // "5551234".
        if (key.startsWith("tel:")) key = key.substring(4);
        else if (key.startsWith("mailto:")) key = key.substring(7);

        Uri lookup;
        // Anything holding "@" is looked up as an email address, before the number test.
        if (key.contains("@"))
            lookup = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                    Uri.encode(key));
        else if (SmsSource.isNumber(key))
            lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(key));
        else
            return null;   // neither an address nor a number

        // Only the first row counts, and a blank name counts as none.
        try (Cursor cursor = context.getContentResolver().query(
                lookup, new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) return name.trim();
            }
        } catch (RuntimeException e) {
            // A revoked permission or a missing provider just means no name.
        }
        return null;
    }

    /** Whether the local contacts hold a contact with this display name. */
    public static boolean saved(Context context, String displayName) {
        if (displayName == null) return false;
        if (!Phone.granted(context, Manifest.permission.READ_CONTACTS)) return false;
        String want = Pilot.plainName(displayName);
        // A name that reduces to nothing never matches.
        if (want.isEmpty()) return false;

        // The filter can match loosely, so each row is checked against the wanted plain name.
        Uri lookup = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                Uri.encode(displayName.trim()));
        try (Cursor cursor = context.getContentResolver().query(lookup,
                new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
                null, null, null)) {
            while (cursor != null && cursor.moveToNext())
                if (want.equals(Pilot.plainName(String.valueOf(cursor.getString(0)))))
                    return true;
            return false;
        } catch (RuntimeException e) {
            // A revoked permission or a missing provider counts as not saved.
            return false;
        }
    }
}
