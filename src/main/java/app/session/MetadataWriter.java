/*
 * Writes the cipher key and IV held by a CipherHelper into metadata.json inside a session
 * directory.
 */
package app.session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetadataWriter {
    public final CipherHelper cipherParams;
    public final File metadataFile;

    public MetadataWriter(File sessionDirectory, CipherHelper cipherParams) {
        this.metadataFile = new File(sessionDirectory, "metadata.json");
        this.cipherParams = cipherParams;
    }

    public final void writeMetadata() throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("decryptKey", this.cipherParams.getKey());
        json.put("decryptiv", this.cipherParams.getIv());
        // Opening the stream replaces any earlier metadata.json, and try-with-resources closes it
        // even if the write throws. getBytes uses the platform default charset.
        try (FileOutputStream out = new FileOutputStream(this.metadataFile)) {
            out.write(json.toString().getBytes());
        }
    }
}
