/*
 * Stores one 26-byte secret per (user id, device address) pair, encrypted with an AES-256-GCM key
 * held in the Android Keystore, and also hands out random bytes. Every operation runs on one
 * worker thread, so loads and saves never overlap. identity builds a canonical byte string from
 * the pair. That string is the GCM associated data, and its SHA-256 hash names the record file in
 * the no-backup directory, so a record decrypts only under the pair it was saved for. save creates
 * the key on first use, while load never creates it and resolves null when no record exists.
 */
package com.vo2.garmin;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

public final class GarminKeysModule extends ReactContextBaseJavaModule {
  /**
   * A single keystore alias, so every record is encrypted under the same key.
   */
  private static final String ALIAS = "vo2.garmin.credentials.v1";
  /**
   * Shutdown in invalidate still lets tasks already queued finish.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final SecureRandom rng = new SecureRandom();

  public GarminKeysModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "Vo2GarminKeys";
  }

  @Override
  public void invalidate() {
    worker.shutdown();
    super.invalidate();
  }

  @ReactMethod
  public void load(String userId, String address, Promise promise) {
    worker.execute(
        () -> {
          try {
            byte[] aad = identity(userId, address);
            AtomicFile file = record(aad);
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
              promise.resolve(null);
              return;
            }
            // Layout: version byte, 12-byte IV, ciphertext with 16-byte tag.
            byte[] encoded = file.readFully();
            // 55 = 1 version byte + 12 IV bytes + 26 secret bytes + 16 tag bytes; any other size
            // or version rejects.
            if (encoded.length != 55 || encoded[0] != 1) throw new IOException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // key(false) throws when no key exists, so a record without a key is rejected instead
            // of a new key being created that could not decrypt it.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(false),
                new GCMParameterSpec(128, encoded, 1, 12));
            // The associated data must match what save used, so a file copied under another pair's
            // name fails the tag check in doFinal.
            cipher.updateAAD(aad);
            byte[] plain = cipher.doFinal(encoded, 13, encoded.length - 13);
            if (plain.length != 26) throw new IOException();
            promise.resolve(Base64.encodeToString(plain, Base64.NO_WRAP));
            java.util.Arrays.fill(plain, (byte) 0);
          } catch (Exception e) {
            promise.reject("GARMIN_AUTH_STORAGE", "GARMIN_AUTH_STORAGE");
          }
        });
  }

  @ReactMethod
  public void save(String userId, String address, String base64, Promise promise) {
    worker.execute(
        () -> {
          AtomicFile atomic = null;
          FileOutputStream stream = null;
          byte[] aad = null;
          byte[] plain = null;
          try {
            aad = identity(userId, address);
            plain = Base64.decode(base64, Base64.NO_WRAP);
            // Accepts only 26-byte secrets, matching the size load checks for.
            if (plain.length != 26) throw new IOException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Init passes no IV, so the randomized keystore key generates a fresh IV for each
            // save, which is then read back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(aad);
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(plain);
            // A 12-byte IV is required to match the fixed 55-byte layout load expects.
            if (iv.length != 12) throw new IOException();
            atomic = record(aad);
            // The file is opened only after encryption succeeds, so a cryptographic error leaves
            // the stored record untouched.
            stream = atomic.startWrite();
            stream.write(1);
            stream.write(iv);
            stream.write(encrypted);
            atomic.finishWrite(stream);
            // Clearing stream marks the write as finished, so the catch will not call failWrite on
            // it.
            stream = null;
            promise.resolve(null);
          } catch (Exception e) {
            if (atomic != null && stream != null) atomic.failWrite(stream);
            promise.reject("GARMIN_AUTH_STORAGE", "GARMIN_AUTH_STORAGE");
          } finally {
            // Zeroes the plaintext on every path, including failures.
            if (plain != null) java.util.Arrays.fill(plain, (byte) 0);
          }
        });
  }

  @ReactMethod
  public void random(int count, Promise promise) {
    worker.execute(
        () -> {
          if (count < 1 || count > 64) {
            promise.reject("GARMIN_AUTH_RANDOM", "GARMIN_AUTH_RANDOM");
            return;
          }
          byte[] value = new byte[count];
          rng.nextBytes(value);
          promise.resolve(Base64.encodeToString(value, Base64.NO_WRAP));
          java.util.Arrays.fill(value, (byte) 0);
        });
  }

  /**
   * userId must be 1 to 16 decimal digits with no leading zero, and address six colon-separated
   * hex pairs in any case. The address is uppercased so both cases map to one record; for example,
   * "42" and "a1:b2:c3:d4:e5:f6" give "v1\n42\nA1:B2:C3:D4:E5:F6". Invalid input throws, and the
   * caller rejects it as GARMIN_AUTH_STORAGE.
   */
  private byte[] identity(String userId, String address) {
    if (!userId.matches("[1-9][0-9]{0,15}")
        || !address.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) {
      throw new IllegalArgumentException();
    }
    return ("v1\n" + userId + "\n" + address.toUpperCase(Locale.ROOT))
        .getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Returns the stored key if the alias exists. Otherwise create=false throws, and create=true
   * generates a 256-bit GCM key that requires randomized encryption.
   */
  private javax.crypto.SecretKey key(boolean create)
      throws IOException, GeneralSecurityException {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) {
      return (javax.crypto.SecretKey) store.getKey(ALIAS, null);
    }
    if (!create) throw new GeneralSecurityException();
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build());
    return generator.generateKey();
  }

  /**
   * The name is the SHA-256 of the identity as 64 lowercase hex chars plus ".gcm". Masking with
   * 255 makes negative bytes format as two digits, so -1 becomes "ff". The directory is created on
   * demand, and a failed mkdirs throws IOException.
   */
  private AtomicFile record(byte[] aad) throws IOException, NoSuchAlgorithmException {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(aad);
    StringBuilder name = new StringBuilder();
    for (byte value : digest) name.append(String.format(Locale.ROOT, "%02x", value & 255));
    File directory =
        new File(getReactApplicationContext().getNoBackupFilesDir(), "garmin-keys-v1");
    if (!directory.exists() && !directory.mkdirs()) throw new IOException();
    return new AtomicFile(new File(directory, name + ".gcm"));
  }
}
