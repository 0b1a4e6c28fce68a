/*
 * Keeps device-sync state in two stores: a SQLite table of files keyed by owner, device and stamp,
 * and a private SharedPreferences file holding the current owner, device, recipient, phase, error,
 * counters and an encrypted secret. insertFile adds rows and always sets them listed again,
 * markUnlisted hides every row of an owner/device pair, and queryFiles turns rows into JSON.
 * getSyncStatus combines the listed rows with the preferences into counts. The secret is sealed
 * with an AES-GCM key kept in the Android keystore: saveCredentials encrypts and stores it,
 * decryptSecret reverses that, and both get the key from getSecretKey, which creates it on first
 * use.
 */
package com.vo2.devicesync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncDatabase extends SQLiteOpenHelper {
    /**
     * Static, so one monitor object is shared by every SyncDatabase instance in the process.
     */
    static final Object dbLock = new Object();

    /**
     * Stored as the application context, which lives as long as the process; prefs() reads the
     * preferences file through it.
     */
    final Context appContext;

    SyncDatabase(Context context) {
        // Schema version 2 with no cursor factory; a database created at version 1 is brought to
        // version 2 by onUpgrade.
        super(context, "device-sync.db", null, 2);
        appContext = context.getApplicationContext();
    }

    // Returns the AES-GCM key from the Android keystore, creating it on first use.
    static SecretKey getSecretKey()
        throws IOException,
            InvalidAlgorithmParameterException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance(
            "AndroidKeyStore"
        );
        // The AndroidKeyStore must be loaded before it can be queried; it takes no input stream,
        // hence null.
        keyStore.load(null);
        String alias = "vo2-device-sync";
        // The key is generated only when the alias is absent, so later calls return the same key
        // and secrets encrypted earlier can still be decrypted.
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator keyGenerator =
                KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
                );
            // The key is limited to GCM with no padding, matching the AES/GCM/NoPadding cipher
            // that saveCredentials and decryptSecret create; no user-authentication requirement is
            // set.
            keyGenerator.init(
                new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(
                        KeyProperties.BLOCK_MODE_GCM
                    )
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_NONE
                    )
                    .build()
            );
            keyGenerator.generateKey();
        }
        // Keystore entries have no password, so null is passed.
        return (SecretKey) keyStore.getKey(alias, null);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The composite primary key makes a file unique per owner and device; listed defaults to
        // 1, so a newly inserted row is visible to getSyncStatus at once.
        database.execSQL(
            "CREATE TABLE files(owner INTEGER, device TEXT, stamp INTEGER, size INTEGER, listed INTEGER DEFAULT 1, error TEXT, path TEXT, receipt TEXT, recipient TEXT, PRIMARY KEY(owner,device,stamp))"
        );
    }

    @Override
    public void onUpgrade(
        SQLiteDatabase database,
        int oldVersion,
        int newVersion
    ) {
        // Only a version 1 table lacks recipient; a database created fresh at version 2 already
        // gets it from onCreate.
        if (
            oldVersion < 2
        ) {
            database.execSQL(
                "ALTER TABLE files ADD COLUMN recipient TEXT"
            );
        }
    }

    /**
     * Sets one text column of the row matched by owner, device and stamp. column is used as a
     * column name, so it must be an existing column of files; the stamp goes in as its decimal
     * string. When no row matches, nothing is written and no row is created.
     */
    void updateFileColumn(
        String owner,
        String device,
        long stamp,
        String column,
        String value
    ) {
        ContentValues values =
            new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(
            "files",
            values,
            "owner=? AND device=? AND stamp=?",
            new String[] {
                owner,
                device,
                stamp + ""
            }
        );
    }

    void addFileEntry(
        String owner,
        String device,
        long stamp,
        long size
    ) {
        // The recipient comes from the stored preference and falls back to the owner when none has
        // been saved.
        insertFile(
            owner,
            device,
            stamp,
            size,
            prefs()
                .getString("recipient", owner)
        );
    }

    // Inserts the file if it is new and marks it as listed either way.
    void insertFile(
        String owner,
        String device,
        long stamp,
        long size,
        String recipient
    ) {
        ContentValues values =
            new ContentValues();
        values.put("owner", owner);
        values.put("device", device);
        values.put("stamp", stamp);
        values.put("size", size);
        values.put("recipient", recipient);
        // CONFLICT_IGNORE leaves an existing row with the same key untouched, so its size, path,
        // receipt, error and recipient survive a repeated listing.
        getWritableDatabase().insertWithOnConflict(
            "files",
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE
        );
        // Runs after the insert so a row skipped as a duplicate, possibly hidden before by
        // markUnlisted, becomes visible again.
        getWritableDatabase().execSQL(
            "UPDATE files SET listed=1 WHERE owner=? AND device=? AND stamp=?",
            new Object[] {
                owner,
                device,
                stamp
            }
        );
    }

    void setPhaseAndError(String phase, String error) {
        // A null error is stored as an empty string so getSyncStatus always reports a string;
        // apply writes in the background.
        prefs()
            .edit()
            .putString("phase", phase)
            .putString(
                "error",
                error == null ? "" : error
            )
            .apply();
    }

    /**
     * The lease is an epoch-millisecond deadline; when it is missing it reads as 0, which is never
     * in the future.
     */
    boolean isWorkoutLeaseActive() {
        return prefs()
            .getLong("workoutLeaseUntil", 0L) >
            System.currentTimeMillis();
    }

    /**
     * Compares with the stored owner, which is empty until saveCredentials has run; a null account
     * throws NullPointerException.
     */
    boolean isOwner(String account) {
        return account.equals(
            prefs().getString("owner", "")
        );
    }

    JSONArray listFiles(
        String owner,
        String device
    ) throws JSONException {
        // Unlike getSyncStatus, this includes rows hidden by markUnlisted.
        return queryFiles(owner, device, false);
    }

    /**
     * Returns one JSON object per row, newest stamp first, holding only the non-null columns among
     * the six, all as strings (stamp and size too). With visibleOnly, rows whose listed flag is 0
     * are left out.
     */
    JSONArray queryFiles(
        String owner,
        String device,
        boolean visibleOnly
    ) throws JSONException {
        JSONArray files = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query(
            "files",
            null,
            "owner=? AND device=?" +
                (visibleOnly
                    ? " AND listed=1"
                    : ""),
            new String[] {
                owner,
                device
            },
            null,
            null,
            "stamp DESC"
        )) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                for (String column : new String[] {
                    "stamp",
                    "size",
                    "path",
                    "receipt",
                    "error",
                    "recipient"
                }) {
                    int index =
                        cursor.getColumnIndexOrThrow(
                            column
                        );
                    // Null columns are left out rather than written as JSON null, so callers can
                    // use has() to tell whether a row has a path, receipt or error.
                    if (!cursor.isNull(index)) {
                        item.put(
                            column,
                            cursor.getString(index)
                        );
                    }
                }
                files.put(item);
            }
        }
        return files;
    }

    /**
     * Hides every row of the pair from getSyncStatus without deleting it; insertFile sets listed
     * back to 1 for each row that is reported again.
     */
    void markUnlisted(String owner, String device) {
        getWritableDatabase().execSQL(
            "UPDATE files SET listed=0 WHERE owner=? AND device=?",
            new Object[] {
                owner,
                device
            }
        );
    }

    /**
     * Counts only the listed rows of the stored owner and device. Example: row A with only a path,
     * row B with receipt {status processed, workout_id 7}, row C with an error and receipt {status
     * failed} give total 3, received 3, queued 2, done 1, failed 1.
     */
    JSONObject getSyncStatus()
        throws JSONException {
        String owner = prefs().getString(
            "owner",
            ""
        );
        String device = prefs().getString(
            "device",
            ""
        );
        JSONArray files = queryFiles(
            owner,
            device,
            true
        );
        int received = 0;
        int queued = 0;
        int done = 0;
        int failed = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // A row with a receipt counts as received even when it has no path.
            if (
                file.has("path") ||
                file.has("receipt")
            ) {
                received++;
            }
            // A row with both an error and a failed receipt is counted once in failed.
            if (file.has("error")) {
                failed++;
            }
            if (file.has("receipt")) {
                // The receipt column holds JSON text; a malformed value makes this method throw
                // JSONException.
                JSONObject receipt =
                    new JSONObject(
                        file.getString("receipt")
                    );
                queued++;
                // A processed receipt counts as done only with a positive workout_id; optLong
                // gives 0 when the key is absent.
                if (
                    receipt
                        .optString("status")
                        .equals("processed") &&
                    receipt.optLong(
                        "workout_id"
                    ) >
                        0
                )
                    done++;
                if (
                    !file.has("error") &&
                    receipt
                        .optString("status")
                        .equals("failed")
                )
                    failed++;
            }
        }
        // Missing preferences fall back to the owner for recipient, empty names and error, phase
        // idle, auto true and zero for startedAt and bytes.
        return new JSONObject()
            .put("owner", owner)
            .put("device", device)
            .put(
                "recipient",
                prefs().getString(
                    "recipient",
                    owner
                )
            )
            .put(
                "recipientName",
                prefs().getString(
                    "recipientName",
                    ""
                )
            )
            .put(
                "startedAt",
                prefs().getLong("startedAt", 0)
            )
            .put(
                "phase",
                prefs().getString(
                    "phase",
                    "idle"
                )
            )
            .put(
                "auto",
                prefs().getBoolean("auto", true)
            )
            .put("total", files.length())
            .put("received", received)
            .put("queued", queued)
            .put("done", done)
            .put("failed", failed)
            .put(
                "bytes",
                prefs().getLong("bytes", 0)
            )
            .put(
                "error",
                prefs().getString("error", "")
            );
    }

    /**
     * pickLocalized in SyncNotifications reads its language setting from this same preferences
     * file.
     */
    SharedPreferences prefs() {
        return appContext.getSharedPreferences(
            "native-device-sync",
            Context.MODE_PRIVATE
        );
    }

    // The stored secret is "base64(iv):base64(ciphertext)".
    String decryptSecret()
        throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        // saveCredentials must have run first; the stored value has to contain the colon, or
        // parts[1] does not exist. Base64 output never contains a colon, so the split is
        // unambiguous.
        String[] parts = prefs()
            .getString("secret", "")
            .split(":");
        Cipher cipher = Cipher.getInstance(
            "AES/GCM/NoPadding"
        );
        // The IV from the first part is used with a 128-bit tag; doFinal checks the tag and throws
        // a BadPaddingException subclass when the ciphertext or the key does not match.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getSecretKey(),
            new GCMParameterSpec(
                128,
                Base64.decode(
                    parts[0],
                    Base64.NO_WRAP
                )
            )
        );
        return new String(
            cipher.doFinal(
                Base64.decode(
                    parts[1],
                    Base64.NO_WRAP
                )
            ),
            "UTF-8"
        );
    }

    void saveCredentials(
        String owner,
        String device,
        String secret,
        String url
    )
        throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        // Initialised without an IV, so the keystore picks a fresh random one for each save; getIV
        // reads it back to store in front of the ciphertext.
        Cipher cipher = Cipher.getInstance(
            "AES/GCM/NoPadding"
        );
        cipher.init(
            Cipher.ENCRYPT_MODE,
            getSecretKey()
        );
        String encryptedSecret =
            Base64.encodeToString(
                cipher.getIV(),
                Base64.NO_WRAP
            ) +
            ":" +
            Base64.encodeToString(
                cipher.doFinal(
                    secret.getBytes(
                        "UTF-8"
                    )
                ),
                Base64.NO_WRAP
            );
        // Checked before anything is written, so a rejected url leaves the stored owner, device,
        // secret and url as they were.
        if (!url.startsWith("https://")) {
            throw new IllegalArgumentException(
                "HTTPS required"
            );
        }
        // commit writes synchronously in one edit, so all four values are stored together when
        // this returns.
        prefs()
            .edit()
            .putString("owner", owner)
            .putString("device", device)
            .putString(
                "secret",
                encryptedSecret
            )
            .putString("url", url)
            .commit();
    }
}
