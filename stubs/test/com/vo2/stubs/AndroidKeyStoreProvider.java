// Stand-in for Android's "AndroidKeyStore" security provider, which keeps keys in the device's
// secure hardware and has no JVM build: a JCA provider under the same name whose key store holds
// real AES keys in memory, made by the JDK's KeyGenerator at the size a KeyGenParameterSpec asks.
// A test registers it with java.security.Security.
package com.vo2.stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
  /** The device's keys by alias; they outlive each KeyStore object, as on a device. */
  static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("the key store needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("the key store needs a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // As on a device, an AES key whose spec names no size is 128 bits.
        generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128);
        SecretKey key = generator.generateKey();
        KEYS.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (java.security.GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    // The module calls only the members above; the rest of the key store's surface is unused.
    private static UnsupportedOperationException unused() {
      return new UnsupportedOperationException("not used by the app");
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      throw unused();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      throw unused();
    }

    @Override
    public Enumeration<String> engineAliases() {
      throw unused();
    }

    @Override
    public int engineSize() {
      throw unused();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw unused();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw unused();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw unused();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      throw unused();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      throw unused();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      throw unused();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      throw unused();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw unused();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw unused();
    }
  }
}
