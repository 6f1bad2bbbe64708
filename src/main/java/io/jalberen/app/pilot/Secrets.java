package io.jalberen.app.pilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Credentials at rest.
 *
 * A mail account password has to be readable again to sign in, so it cannot be
 * stored as a digest; it must not sit in a SharedPreferences file in plain
 * text either.
 *
 * It is wrapped instead by an AES-GCM key held in the Android Keystore.
 */
public final class Secrets {

  private Secrets() {}

  private static final String FILE = "jalberen-secrets";
  private static final String ALIAS = "jalberen-secrets";

  /** Store a password, encrypted at rest; a null or empty one removes it. */
  public static synchronized void put(Context context, String key, String password) {
    if (password == null || password.isEmpty()) {
      remove(context, key);
      return;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is given, so the cipher picks a fresh one for each password, and it must be stored
      // with the result.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
      // The stored value is "iv:ciphertext". Base64 never contains ':', so the first colon splits
      // it.
      prefs(context).edit().putString(key, b64(cipher.getIV()) + ":" + b64(sealed)).commit();
    } catch (Exception e) {
      // Refusing to store a password is better than storing it badly.
      throw new IllegalStateException("The phone would not keep the password safe: " + e.getMessage());
    }
  }

  /** Read a password back out, or null if there isn't one or it can't be decrypted. */
  public static synchronized String get(Context context, String key) {
    String stored = prefs(context).getString(key, null);
    if (stored == null) return null;
    int colon = stored.indexOf(':');
    if (colon < 0) return null;
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The 128-bit tag length has to match the one used when the password was sealed.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, unb64(stored.substring(0, colon))));
      return new String(cipher.doFinal(unb64(stored.substring(colon + 1))), StandardCharsets.UTF_8);
    } catch (Exception e) {
      // A deleted key or an altered value reads as no password at all.
      return null;
    }
  }

  public static synchronized void remove(Context context, String key) {
    prefs(context).edit().remove(key).commit();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  /// The Keystore key, created once: AES-256 for GCM without padding.
  private static SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // A Keystore must be loaded before its aliases can be read.
    ks.load(null);
    // Every password shares this one key. If it is lost, get returns null for all of them.
    if (ks.containsAlias(ALIAS)) {
      return (SecretKey) ks.getKey(ALIAS, null);
    }
    KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    gen.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return gen.generateKey();
  }

  private static String b64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private static byte[] unb64(String text) {
    return Base64.decode(text, Base64.NO_WRAP);
  }
}
