/*
 * Helpers for building and saving a session's data payload. The JSON helpers fill in app and SDK
 * details with fallbacks, so missing information yields placeholder values rather than errors.
 * writeArtifact stores a payload string either as plain UTF-8 or as a zip holding a gzipped,
 * ciphered copy plus the key and IV that go with it, always through a temp file renamed into
 * place. patchCrashRecoveryArtifact reads an existing plain JSON artifact, marks it as a crashed
 * session with crash data attached, and rewrites it through writeArtifact.
 */
package app.session;

import android.content.Context;
import android.util.Pair;

import com.uxcam.i2_2;
import com.uxcam.PathMessages;
import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.session.BackendSessionStore;
import app.session.FileNameProvider;

public final class SessionDataUtils {
    public static final String[] crossPlatformFrameworks = {"cordova", "xamarin", "react-native", "appcelerator", "flutter"};

    /**
     * Parses the string in ServiceContainer's version field as JSON. A null, malformed or
     * unavailable value gives an empty object, so callers can read keys without null checks.
     */
    public static JSONObject getRemoteConfigJson() {
        try {
            ServiceContainer serviceContainer = ServiceContainer.instance;
            String remoteConfigJson = ServiceContainer.getInstance().version;
            return new JSONObject(remoteConfigJson);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Sets appv, appvc and appn from the context. A real value always overwrites the key. A
     * placeholder ("Unknown app version", 0, "Unknown app name") is written only if the key is
     * absent, so an earlier real value survives a later failed lookup. If the app-name lookup
     * throws, the package name is used instead.
     */
    public static void putAppInfo(JSONObject data, Context context) {
        try {
            kotlin.Pair<String, Long> info = BackendSessionStore.versionInfo(context);
            Pair versionInfo = new Pair<>(info.getFirst(), info.getSecond());
            
            if (versionInfo != null && versionInfo.first != null && !((String) versionInfo.first).isEmpty()) {
                data.put("appv", versionInfo.first);
            } else {
                if (!data.has("appv")) {
                    data.put("appv", "Unknown app version");
                }
            }
            
            if (versionInfo != null && versionInfo.second != null) {
                data.put("appvc", versionInfo.second);
            } else {
                if (!data.has("appvc")) {
                    data.put("appvc", 0);
                }
            }
        } catch (Exception ignored) {
            try {
                if (!data.has("appv")) {
                    data.put("appv", "Unknown app version");
                }
                if (!data.has("appvc")) {
                    data.put("appvc", 0);
                }
            } catch (Exception ignored2) {
            }
        }
        
        try {
            String appn = BackendSessionStore.getAppName(context);
            if (appn != null && !appn.isEmpty()) {
                data.put("appn", appn);
            } else {
                if (!data.has("appn")) {
                    data.put("appn", "Unknown app name");
                }
            }
        } catch (Exception ignored) {
            try {
                String packageName = context.getPackageName();
                if (packageName != null && !packageName.isEmpty()) {
                    data.put("appn", packageName);
                } else {
                    if (!data.has("appn")) {
                        data.put("appn", "Unknown app name");
                    }
                }
            } catch (Exception ignored2) {
                try {
                    if (!data.has("appn")) {
                        data.put("appn", "Unknown app name");
                    }
                } catch (Exception ignored3) {
                }
            }
        }
    }

    /**
     * Builds the sdk object with fixed version fields. pluginType and pluginVersion stay empty
     * strings unless i2_2.d is non-null and exactly matches an entry of crossPlatformFrameworks,
     * such as "flutter"; in that case i2_2.d and i2_2.e are copied.
     */
    public static JSONObject buildSdkInfo() throws JSONException {
        JSONObject sdk = new JSONObject();
        sdk.put("version", "3.10.8");
        sdk.put("versionNumber", 642);

        String pluginType = "";
        String pluginVersion = "";

        if (i2_2.d != null
                && Arrays.asList(crossPlatformFrameworks).contains(i2_2.d)) {
            pluginType = i2_2.d;
            pluginVersion = i2_2.e;
        }

        sdk.put("pluginType", pluginType);
        sdk.put("pluginVersion", pluginVersion);
        return sdk;
    }

    /**
     * Writes data to a temp file in the destination's directory, checks that it is non-empty, then
     * renames it onto output, so output only appears once fully written. Returns the UTF-8 byte
     * count of data, counted before compression when compressed is true. An empty data string
     * counts zero bytes and fails with IOException.
     */
    public static long writeArtifact(String data, File output, boolean compressed) throws IOException, JSONException {
        File parent = output.getParentFile();
        if (parent == null) {
            throw new IOException(PathMessages.appendPath(output, new StringBuilder("Data artifact destination has no parent: ")));
        }

        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException(PathMessages.appendPath(parent, new StringBuilder("Failed to create data artifact directory: ")));
        }

        // The temp file sits beside output so the rename stays within one directory.
        File temporaryOutput = File.createTempFile(output.getName(), ".tmp", parent);
        long bytesWritten;
        try {
            bytesWritten = compressed
                    ? writeEncryptedArchive(temporaryOutput, data)
                    : writePlainArtifact(temporaryOutput, data);

            if (bytesWritten <= 0 || !temporaryOutput.exists() || temporaryOutput.length() <= 0) {
                throw new IOException("Temporary data artifact was not written: " + temporaryOutput.getAbsolutePath());
            }
            if (!temporaryOutput.renameTo(output)) {
                throw new IOException("Failed to publish data artifact: " + output.getAbsolutePath());
            }
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes
            // leftovers from a failure.
            if (temporaryOutput.exists() && !temporaryOutput.delete()) {
                Verbose.debugW(() -> PathMessages.appendPath(temporaryOutput, new StringBuilder("[SESSION-DATA] Failed to delete temp data artifact: ")), Verbose.LogTag.SESSION_UPLOAD);
            }
        }

        return bytesWritten;
    }

    /**
     * Counting sits below the writer, so the count is encoded UTF-8 bytes, not chars; e.g. "é"
     * counts 2. The fsync is best effort, and its failure does not fail the write.
     */
    public static long writePlainArtifact(File destination, String data) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(destination);
             CountingOutputStream countingOutputStream = new CountingOutputStream(fos);
             OutputStreamWriter writer = new OutputStreamWriter(countingOutputStream, StandardCharsets.UTF_8)) {
            writer.write(data);
            writer.flush();
            try {
                fos.getFD().sync();
            } catch (IOException ignored) {
            }
            return countingOutputStream.bytesWritten;
        }
    }

    /**
     * Produces a zip with two entries. data.json.gz.aes holds the UTF-8 text, gzipped and then
     * passed through CipherHelper's cipher stream. metadata.json holds that helper's key and IV
     * under decryptKey and decryptiv. Returns the UTF-8 byte count before gzip.
     */
    public static long writeEncryptedArchive(File destination, String data) throws IOException, JSONException {
        CipherHelper cipherHelper = new CipherHelper();

        try (FileOutputStream fos = new FileOutputStream(destination);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            zos.putNextEntry(new ZipEntry("data.json.gz.aes"));

            long uncompressedSize;
            // The cipher chain writes through this wrapper rather than through zos directly, and
            // zos is still used for a second entry after the chain is closed.
            NonClosingOutputStream nonClosingZip = new NonClosingOutputStream(zos);
            try (CipherOutputStream cipherOut = cipherHelper.createCipherStream(nonClosingZip);
                 GZIPOutputStream gzipOut = new GZIPOutputStream(cipherOut);
                 CountingOutputStream countingGzipOut = new CountingOutputStream(gzipOut);
                 OutputStreamWriter writer = new OutputStreamWriter(countingGzipOut, StandardCharsets.UTF_8)) {

                writer.write(data);
                writer.flush();
                // Read after the flush and before the streams close, the count covers every byte
                // handed to gzip.
                uncompressedSize = countingGzipOut.bytesWritten;
            } finally {
                nonClosingZip.close();
            }

            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("metadata.json"));

            JSONObject metadata = new JSONObject();
            metadata.put("decryptKey", cipherHelper.getKey());
            metadata.put("decryptiv", cipherHelper.getIv());
            zos.write(metadata.toString().getBytes(StandardCharsets.UTF_8));

            zos.closeEntry();
            // finish writes the end of the zip structure before the fsync, so the synced file is a
            // complete archive.
            zos.finish();
            zos.flush();

            try {
                fos.getFD().sync();
            } catch (IOException ignored) {
            }

            return uncompressedSize;
        }
    }

    /**
     * Reads the whole file as UTF-8 in 8192-char chunks. The builder starts at no more than 8192
     * chars and grows as needed.
     */
    public static String readFileText(File file) throws IOException {
        StringBuilder textBuilder = new StringBuilder((int) Math.min(file.length(), 8192));
        char[] buffer = new char[8192];

        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            int read;
            while ((read = reader.read(buffer)) != -1) {
                textBuilder.append(buffer, 0, read);
            }
        }

        return textBuilder.toString();
    }

    /**
     * Returns null when there is no crash data, when FileNameProvider.hasData reports true for
     * expectedFile, or on any failure. A .zip expectedFile is returned unchanged because it is not
     * edited as text. Otherwise the JSON must have a session object. That object gets id (when
     * sessionId is non-empty), isc true and isIntermediateData false, and crashData is added at
     * the top level.
     */
    public static File patchCrashRecoveryArtifact(JSONObject crashData, File sessionFolder, File expectedFile, String sessionId, boolean compressed) {
        if (crashData == null || FileNameProvider.hasData(expectedFile)) {
            return null;
        }
        if (expectedFile.getName().endsWith(".zip")) {
            return expectedFile;
        }

        JSONObject rawJson;
        try {
            if (expectedFile.exists() && expectedFile.isFile() && !expectedFile.getName().endsWith(".zip")) {
                try {
                    String text = readFileText(expectedFile);
                    rawJson = new JSONObject(text);
                } catch (Throwable ignored) {
                    rawJson = null;
                }
            } else {
                rawJson = null;
            }

            if (rawJson == null) {
                return null;
            }

            JSONObject session;
            if (rawJson.optJSONObject("session") != null) {
                session = rawJson.optJSONObject("session");
            } else {
                return null;
            }

            if (sessionId != null && !sessionId.isEmpty()) {
                session.put("id", sessionId);
            }

            session.put("isc", true);
            session.put("isIntermediateData", false);
            rawJson.put("crashData", crashData);

            String patchedData = rawJson.toString();
            // The patched payload must pass validation before anything is written; a validation
            // failure lands in the catch and returns null.
            PayloadValidator.INSTANCE.validatePayload(patchedData);

            // If the folder can't be created, nothing is written, and the existence check below
            // decides the result.
            if (sessionFolder.exists() || sessionFolder.mkdirs()) {
                File target = new File(sessionFolder, FileNameProvider.fileName(compressed));
                writeArtifact(patchedData, target, compressed);
            }
            // The result is whatever non-empty file now sits at the expected name, which may be
            // the file just written.
            File patchedFile = new File(sessionFolder, FileNameProvider.fileName(compressed));
            if (!patchedFile.exists() || patchedFile.length() <= 0) {
                return null;
            }
            return patchedFile;
        } catch (Throwable t) {
            Verbose.debugE(() -> t + "[SESSION-DATA] Failed to patch crash recovery data artifact", Verbose.LogTag.SESSION_UPLOAD);
            return null;
        }
    }
}
