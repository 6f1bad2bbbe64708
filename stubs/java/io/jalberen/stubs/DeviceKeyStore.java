package io.jalberen.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device stand-in for the phone's "AndroidKeyStore" provider, which Robolectric's Android lacks:
 * a KeyStore of that name and an AES KeyGenerator that takes a KeyGenParameterSpec and keeps the
 * key under its alias, in memory for the life of the JVM (a phone keeps it in its hardware).
 */
public final class DeviceKeyStore extends Provider {

    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "device key store stand-in");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Keys.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null));
    }

    /** Installs the provider, replacing one that another class loader (test sandbox) installed. */
    public static synchronized void install() {
        Provider had = Security.getProvider("AndroidKeyStore");
        if (had != null && had.getClass() == DeviceKeyStore.class) return;
        if (had != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
    }

    /** The key store: the generated keys by alias. */
    public static final class Keys extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineStore(OutputStream out, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** The AES key generator: a KeyGenParameterSpec names the alias and the size. */
    public static final class Gen extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // The spec's purposes, block modes and paddings are ignored here, so the key works
            // with any AES cipher; the phone's AndroidKeyStore refuses any use the spec didn't
            // authorize.
            KeyGenParameterSpec s = (KeyGenParameterSpec) spec;
            alias = s.getKeystoreAlias();
            if (s.getKeySize() > 0) bits = s.getKeySize();
        }
        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[bits / 8];
            new SecureRandom().nextBytes(raw);
            // The phone's AndroidKeyStore gives null from getEncoded on its secret keys; this key
            // is a plain SecretKeySpec whose raw bytes can be read back.
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
