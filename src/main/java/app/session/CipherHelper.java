package app.session;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A fresh random AES key and IV per instance. Files are encrypted with AES/CBC/PKCS5Padding, and
 * the key and IV travel Base64-encoded in metadata.json so the backend can decrypt.
 */
public final class CipherHelper {
    private final byte[] key = new byte[32];
    private final byte[] iv = new byte[16];

    public CipherHelper() {
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        random.nextBytes(iv);
    }

    public CipherOutputStream createCipherStream(OutputStream out) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return new CipherOutputStream(out, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public String getKey() {
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public String getIv() {
        return Base64.encodeToString(iv, Base64.NO_WRAP);
    }
}
