/*
 * Writes the content string to data.gz.aes inside a given directory, compressing it with gzip and
 * then encrypting it through a cipher stream from CipherHelper. A caller sets content and then
 * calls generateFileOnSd. The result is built in memory first and copied to disk afterwards. An
 * IOException is printed and reported through SdkEventLogger rather than thrown.
 */
package app.session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherOutputStream;

public final class EncryptedDataFile {

    public final CipherHelper cipher;
    public final File file;
    /**
     * Must be set before generateFileOnSd; a null here throws NullPointerException from getBytes,
     * which the IOException handler does not catch.
     */
    public String content;

    public EncryptedDataFile(File baseDir, CipherHelper cipher) {
        this.file = new File(baseDir, "data.gz.aes");
        this.cipher = cipher;
    }

    /**
     * Gzips and encrypts the content, then writes the result to the file.
     */
    public final void generateFileOnSd() {
        try (ByteArrayOutputStream content = new ByteArrayOutputStream()) {
            try (CipherOutputStream cipherOutputStream = cipher.createCipherStream(content)) {
                // Gzip wraps the cipher stream, so the bytes are compressed first and the
                // compressed data is then encrypted.
                try (OutputStream outputStream = new GZIPOutputStream(cipherOutputStream)) {
                    // getBytes without a charset encodes with the platform default.
                    outputStream.write(this.content.getBytes());
                }
            }
            // The file is opened only after the gzip and cipher streams have closed, so the buffer
            // holds the final flushed ciphertext. An error before this point leaves the file
            // unwritten.
            try (FileOutputStream outputStream2 = new FileOutputStream(this.file)) {
                outputStream2.write(content.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The report carries the exception message as its reason and is sent with level 1.
            SdkEventLogger report = new SdkEventLogger().event("DataFile::generateFileOnSD() -> catch1");
            report.put("reason", e.getMessage());
            report.send(1);
        }
    }
}
