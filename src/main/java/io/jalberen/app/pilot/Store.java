package io.jalberen.app.pilot;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The pilot's JSON files in the app's files directory, and the JSON helpers around them. */
public final class Store {

    private static final String TAG = "Jalberen";

    /** Held for every read-change-write of a file. */
    public static final Object LOCK = new Object();

    private Store() {}

    /** The file's object; an empty one when it is missing or can't be read. */
    public static JSONObject read(Context ctx, String file) {
        File f = new File(ctx.getFilesDir(), file);
        if (!f.exists()) return new JSONObject();
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int r; (r = in.read(b)) > 0; ) buf.write(b, 0, r);
            return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.w(TAG, file + " could not be read", e);
            return new JSONObject();
        }
    }

    /** Replaces the file whole, through a temporary file beside it. */
    public static void write(Context ctx, String file, JSONObject json) {
        File f = new File(ctx.getFilesDir(), file);
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, file + " could not be written", e);
            return;
        }
        if (!tmp.renameTo(f)) tmp.delete();
    }

    /** An object of name, value pairs; a null value is JSON null. */
    public static JSONObject o(Object... pairs) {
        JSONObject out = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) put(out, String.valueOf(pairs[i]), pairs[i + 1]);
        return out;
    }

    /** Sets a member; a null value is JSON null. */
    public static JSONObject put(JSONObject o, String name, Object value) {
        try {
            o.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** The member as a string; "" when it is missing or null. */
    public static String str(JSONObject o, String name) {
        return o == null || o.isNull(name) ? "" : o.optString(name);
    }

    /** The member object itself, or a new empty one when there is none. */
    public static JSONObject obj(JSONObject o, String name) {
        JSONObject v = o == null ? null : o.optJSONObject(name);
        return v != null ? v : new JSONObject();
    }

    /** The member array itself, or a new empty one when there is none. */
    public static JSONArray arr(JSONObject o, String name) {
        JSONArray v = o == null ? null : o.optJSONArray(name);
        return v != null ? v : new JSONArray();
    }

    /** The objects of an array. */
    public static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    /** The strings of an array, in a list the caller may change. */
    public static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            if (!a.isNull(i)) out.add(a.optString(i));
        return out;
    }

    /** A deep copy. */
    public static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** At most n code points of s. */
    public static String take(String s, int n) {
        if (s == null) return "";
        if (s.codePointCount(0, s.length()) <= n) return s;
        return s.substring(0, s.offsetByCodePoints(0, n));
    }

    /** Each run of white space folded to one space, trimmed. */
    public static String squash(String s) {
        return s == null ? "" : s.replaceAll("\\s+", " ").trim();
    }

    /** Epoch seconds. */
    public static long now() { return System.currentTimeMillis() / 1000; }

    /** A random id, with dashes. */
    public static String newId() { return UUID.randomUUID().toString(); }

    /** 64-bit FNV-1a over the UTF-8 bytes. */
    public static long fnv(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xff;
            h *= 0x100000001b3L;
        }
        return h;
    }

    /** The 16 lowercase hex digits of a 64-bit value. */
    public static String hex16(long v) { return String.format("%016x", v); }

    public static void log(String line) { Log.i(TAG, line); }
}
