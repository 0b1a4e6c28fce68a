/*
 * Persists each session's upload manifest as upload_manifest.json, converting a SessionRecord to
 * and from JSON. The update methods share one read-modify-write path. They locate the file under
 * the sessions directory, parse it with readManifest, apply a ManifestUpdater that mutates the
 * record and stamps lastUpdated, then write it back through writeManifest. Any step that finds no
 * directory or no parsable file ends the update silently. Writes go through a temp file that is
 * synced and renamed over the target, with a byte copy as fallback, and write or parse errors are
 * logged rather than thrown.
 */
package app.session;

import app.session.FileNameProvider;

import com.uxcam.PathMessages;
import com.uxcam.screenaction.log.Verbose;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class ManifestStore {
    /**
     * Prefers the session's own sessionFile folder; otherwise it falls back to the sessions
     * directory, which is where the update methods look.
     */
    public static final void saveManifest(UploadSession sessionState) {
        SessionRecord fromState = SessionRecord.fromState(sessionState);
        File manifestFile;
        if (sessionState.sessionFile != null) {
            manifestFile = new File(sessionState.sessionFile, "upload_manifest.json");
        } else {
            manifestFile = getManifestFile(sessionState.localSessionId);
        }
        // No sessions directory means nothing is written.
        if (manifestFile == null) {
            return;
        }
        writeManifest(manifestFile, fromState);
    }

    /**
     * JSON or I/O failures are logged at debug level and swallowed instead of reaching the caller.
     */
    public static final void writeManifest(File file, SessionRecord sessionManifest) {
        try {
            writeFile(file, sessionManifest.toJson().toString());
        } catch (JSONException | IOException e) {
            Verbose.debugE(() -> saveFailureMessage(e, sessionManifest), Verbose.LogTag.DEFAULT);
        }
    }

    public static final String saveFailureMessage(Exception exc, SessionRecord sessionManifest) {
        return exc + " Failed to serialize manifest for session: " + sessionManifest.localSessionId;
    }

    /**
     * A path without a parent throws. A parent folder that no longer exists is logged and skipped,
     * so a deleted session folder is not recreated here.
     */
    public static final void writeFile(File file, String content) throws IOException {
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            throw new IOException(PathMessages.appendPath(file, new StringBuilder("Manifest destination has no parent: ")));
        }
        if (!parentFile.exists()) {
            Verbose.debugW(() -> PathMessages.appendPath(parentFile,
                    new StringBuilder("Skipping manifest save - session folder no longer exists: ")),
                    Verbose.LogTag.SESSION_UPLOAD);
            return;
        }
        // Write to a temp file first, then move it over the manifest.
        File tempFile = File.createTempFile(file.getName(), ".tmp", parentFile);
        try (FileOutputStream stream = new FileOutputStream(tempFile)) {
            stream.write(content.getBytes(StandardCharsets.UTF_8));
            stream.flush();
            // A failed sync is ignored because the bytes were already written and flushed.
            try {
                stream.getFD().sync();
            } catch (IOException ignored) {
            }
        }
        // File.renameTo may fail when the target exists, so the old manifest is removed first; a
        // failed delete is only logged.
        if (file.exists() && !file.delete()) {
            Verbose.debugW(() -> PathMessages.appendPath(file, new StringBuilder("Unable to delete existing manifest: ")),
                    Verbose.LogTag.DEFAULT);
        }
        boolean renamed = tempFile.renameTo(file);
        // A false rename with the temp file gone is treated as success, and the copy and cleanup
        // are skipped.
        if (!renamed && !tempFile.exists()) {
            Verbose.debugW(() -> "Temp manifest " + tempFile.getAbsolutePath()
                    + " missing after rename attempt; assuming success", Verbose.LogTag.DEFAULT);
            return;
        }
        if (!renamed) {
            // The rename failed, so copy the temp file's bytes instead.
            try (FileInputStream input = new FileInputStream(tempFile);
                 FileOutputStream output = new FileOutputStream(file)) {
                // Copies in 8 KiB chunks and syncs the target the same way as the temp write.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
                try {
                    output.getFD().sync();
                } catch (IOException ignored) {
                }
            }
        }
        // Removes the temp file after a copy, or any leftover; a failure is only logged.
        if (tempFile.exists() && !tempFile.delete()) {
            Verbose.debugW(() -> PathMessages.appendPath(tempFile, new StringBuilder("Failed to delete temp manifest: ")),
                    Verbose.LogTag.DEFAULT);
        }
    }

    /**
     * Looks only in the sessions directory; a missing file or directory does nothing, and a failed
     * delete is logged.
     */
    public static final void deleteManifest(String sessionId) {
        File manifestFile = getManifestFile(sessionId);
        if (manifestFile != null && manifestFile.exists() && !manifestFile.delete()) {
            Verbose.debugW(() -> PathMessages.appendPath(manifestFile, new StringBuilder("Failed to delete manifest: ")),
                    Verbose.LogTag.DEFAULT);
        }
    }

    /**
     * Read-modify-write of the manifest's status; nothing happens when the file is absent or
     * unreadable.
     */
    public static final void updateStatus(String sessionId, ScheduleState sessionStatus) {
        ManifestUpdater updater = manifest -> withStatus(sessionStatus, manifest);
        File manifestFile = getManifestFile(sessionId);
        if (manifestFile != null) {
            SessionRecord readManifest = readManifest(manifestFile);
            if (readManifest != null) {
                writeManifest(manifestFile, updater.apply(readManifest));
            }
        }
    }

    /**
     * Mutates the record in place and returns it; a null status is stored as WAITING_FOR_DATA,
     * otherwise the constant's name is stored.
     */
    public static final SessionRecord withStatus(ScheduleState sessionStatus, SessionRecord sessionManifest) {
        sessionManifest.status = sessionStatus == null ? "WAITING_FOR_DATA" : sessionStatus.name();
        sessionManifest.lastUpdated = System.currentTimeMillis();
        return sessionManifest;
    }

    /**
     * Same read-modify-write path as updateStatus, replacing lastError with message.
     */
    public static final void updateMessage(String sessionId, String message) {
        ManifestUpdater updater = manifest -> withLastError(message, manifest);
        File manifestFile = getManifestFile(sessionId);
        if (manifestFile != null) {
            SessionRecord readManifest = readManifest(manifestFile);
            if (readManifest != null) {
                writeManifest(manifestFile, updater.apply(readManifest));
            }
        }
    }

    public static final SessionRecord withLastError(String message, SessionRecord sessionManifest) {
        sessionManifest.lastError = message;
        sessionManifest.lastUpdated = System.currentTimeMillis();
        return sessionManifest;
    }

    /**
     * Same read-modify-write path, setting pairTimeoutReached to true; nothing here clears it.
     */
    public static final void markUploadFlag(String sessionId) {
        ManifestUpdater updater = manifest -> withPairTimeout(true, manifest);
        File manifestFile = getManifestFile(sessionId);
        if (manifestFile != null) {
            SessionRecord readManifest = readManifest(manifestFile);
            if (readManifest != null) {
                writeManifest(manifestFile, updater.apply(readManifest));
            }
        }
    }

    public static final SessionRecord withPairTimeout(boolean reached, SessionRecord sessionManifest) {
        sessionManifest.pairTimeoutReached = reached;
        sessionManifest.lastUpdated = System.currentTimeMillis();
        return sessionManifest;
    }

    /**
     * Same read-modify-write path; it marks the manifest cancelled and records reason as the
     * cancel reason.
     */
    public static final void updateAttempt(String sessionId, int reason) {
        ManifestUpdater updater = manifest -> withCancelReason(reason, manifest);
        File manifestFile = getManifestFile(sessionId);
        if (manifestFile != null) {
            SessionRecord readManifest = readManifest(manifestFile);
            if (readManifest != null) {
                writeManifest(manifestFile, updater.apply(readManifest));
            }
        }
    }

    /**
     * Sets cancelled, cancelReason and lastUpdated on the record in place, then returns the same
     * record.
     */
    public static final SessionRecord withCancelReason(int reason, SessionRecord sessionManifest) {
        sessionManifest.cancelled = true;
        sessionManifest.cancelReason = reason;
        sessionManifest.lastUpdated = System.currentTimeMillis();
        return sessionManifest;
    }

    /**
     * Builds sessions-dir/sessionId/upload_manifest.json, so id abc gives abc/upload_manifest.json
     * under that directory; returns null when no sessions directory is available.
     */
    public static final File getManifestFile(String sessionId) {
        File file;
        String baseDirectory = FileNameProvider.sessionsDirectory(true);
        if (baseDirectory != null) {
            file = new File(baseDirectory);
        } else {
            file = null;
        }
        if (file == null) {
            return null;
        }
        return new File(file, sessionId + File.separator + "upload_manifest.json");
    }

    /**
     * Reads the whole file in 8 KiB chunks, decodes it as UTF-8 and parses it. A missing file, an
     * I/O error or bad JSON yields null, and the last two are logged.
     */
    public static final SessionRecord readManifest(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    return SessionRecord.fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                }
                bytes.write(buffer, 0, read);
            }
        } catch (IOException | JSONException e) {
            Verbose.debugE(() -> PathMessages.appendPath(file,
                    new StringBuilder().append(e).append(" Failed to read manifest: ")), Verbose.LogTag.DEFAULT);
            return null;
        }
    }
}
