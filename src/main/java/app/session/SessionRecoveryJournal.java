/*
 * Keeps a crash and video recovery journal as session_recovery.json inside each session folder.
 * Each public read-modify-write path holds LOCK and loads the current JSON through
 * loadJournalJson, which falls back to a .bak copy. It merges its keys into that JSON and saves
 * through writeJournal, which writes a temp file, moves the old journal to .bak, renames the temp
 * into place and removes the backup. parseRecovery turns the JSON into a JournalEntry. remove
 * strips only the video keys when crash data is present, and the clear methods delete the journal,
 * backup and temp files. The public entry points log failures instead of throwing them.
 */
package app.session;

import com.uxcam.PathMessages;
import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;


public abstract class SessionRecoveryJournal {

    /**
     * Monitor that serializes journal reads and writes between threads of this process;
     * deleteJournalFiles and writeJournal rely on their callers holding it.
     */
    public static final Object LOCK = new Object();

    /**
     * Matches the files that File.createTempFile makes in writeJournal, whose names start with the
     * journal name and end in .tmp. listFiles returns null when the directory cannot be listed,
     * and then nothing is deleted.
     */
    public static void deleteTempFiles(File sessionDir) {
        File[] temporaryFiles = sessionDir.listFiles((dir, name) ->
                name.startsWith("session_recovery.json") && name.endsWith(".tmp")
        );

        if (temporaryFiles != null) {
            for (final File temporaryFile : temporaryFiles) {
                deleteTempFile(temporaryFile);
            }
        }
    }

    /**
     * Replaces the journal in four steps: write a temp file, move the current journal to the .bak
     * name, rename the temp file into place, then delete the backup. If the process stops between
     * the last two renames, only the backup is left, and loadJournalJson later moves it back.
     */
    public static void writeJournal(
            File journalFile,
            String json
    ) throws IOException {
        File parent = journalFile.getParentFile();
        if (parent == null) {
            throw new IOException(PathMessages.appendPath(journalFile,
                    new StringBuilder("Recovery journal destination has no parent: ")));
        }

        // A failed mkdirs is only logged; createTempFile in the same missing folder then throws
        // the IOException.
        if (!parent.exists() && !parent.mkdirs()) {
            Verbose.debugW(() -> PathMessages.appendPath(parent,
                    new StringBuilder("[SESSION-RECOVERY] Failed to create journal parent: ")),
                    Verbose.LogTag.SESSION_UPLOAD);
        }

        // The temp file sits in the same folder as the journal, so the later rename stays on one
        // file system.
        File tmp = File.createTempFile(journalFile.getName(), ".tmp", parent);
        // A failed write deletes the partial temp file and rethrows, leaving the current journal
        // untouched.
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                out.getFD().sync();
            } catch (IOException ignored) {
                // A failed sync is ignored.
            }
        } catch (IOException e) {
            deleteTempFile(tmp);
            throw e;
        }

        // The backup name is fixed rather than taken from journalFile, matching the name that
        // loadJournalJson and deleteJournalFiles look for.
        File backup = new File(parent, "session_recovery.json.bak");
        // A stale backup is removed first, because File.renameTo onto an existing file can fail on
        // some platforms.
        if (backup.exists()) {
            if (!backup.delete()) {
                Verbose.debugW(() -> PathMessages.appendPath(backup,
                        new StringBuilder("[SESSION-RECOVERY] Failed to delete previous backup: ")),
                        Verbose.LogTag.SESSION_UPLOAD);
            }
        }

        // If the current journal cannot be moved aside, the method stops before touching it and
        // discards the temp file.
        if (journalFile.exists() && !journalFile.renameTo(backup)) {
            deleteTempFile(tmp);
            throw new IOException(PathMessages.appendPath(journalFile,
                    new StringBuilder("Failed to back up recovery journal: ")));
        }

        if (!tmp.renameTo(journalFile)) {
            // Puts the backup back when the journal is gone, so a failed final rename does not
            // lose the previous contents.
            if (backup.exists() && !journalFile.exists()) {
                backup.renameTo(journalFile);
            }
            deleteTempFile(tmp);
            throw new IOException(PathMessages.appendPath(journalFile,
                    new StringBuilder("Failed to rename recovery journal into place: ")));
        }

        // On success the backup is deleted; one is left over only if this delete fails.
        if (backup.exists() && !backup.delete()) {
            Verbose.debugW(() -> PathMessages.appendPath(backup,
                    new StringBuilder("[SESSION-RECOVERY] Failed to delete journal backup: ")),
                    Verbose.LogTag.SESSION_UPLOAD);
        }
    }

    /**
     * Returns null when crash handling is turned off, when there is no current session id, or when
     * any step fails. Otherwise it merges the crash into the session's journal and returns the
     * parsed result.
     */
    public static JournalEntry recordCrashJournal(JSONObject crashData) {
        boolean crashHandlingEnabled = true;
        // Any failure while reading the config leaves crash handling on.
        try {
            crashHandlingEnabled = ServiceContainer.getInstance().getConfigHolder().getConfig().isCrashHandlingEnabled();
        } catch (Throwable t) {
            // Crash handling stays enabled if the config cannot be read.
        }
        if (!crashHandlingEnabled) {
            return null;
        }
        synchronized (LOCK) {
            try {
                LifecycleManager manager = LifecycleManager.INSTANCE;
                SessionStatus2 status = manager != null
                        ? manager.getStatus()
                        : null;
                if (status == null || status.getStatus().isEmpty()) {
                    return null;
                }

                // The folder comes from the current session id, so crash data lands in the same
                // journal that record writes video details into.
                File sessionDir = new File(FileNameProvider.folderPath(status.getStatus(), true));
                File journalFile = new File(sessionDir, "session_recovery.json");
                // Loading first keeps video keys written earlier by record, which parseRecovery
                // still needs.
                JSONObject json = loadJournalJson(journalFile);
                long now = System.currentTimeMillis();

                json.put("localSessionId", status.getStatus());
                json.put("backendSessionId", status.getBackendSessionId());
                json.put("crashData", crashData);
                json.put("crashedAt", now);
                // createdAt keeps the value from the first write; later writes only move
                // updatedAt.
                json.put("createdAt", json.optLong("createdAt", now));
                json.put("updatedAt", now);
                // If the container lookup fails, screenshotEnabled stays false and dataEncrypted
                // becomes true.
                boolean screenshotEnabled = false;
                boolean dataEncrypted;
                try {
                    screenshotEnabled = ServiceContainer.getInstance().recordingState.screenRecordingEnabled;
                    try {
                        dataEncrypted = ServiceContainer.getInstance().dataTransfer.encrypted;
                    } catch (Throwable ignored) {
                        dataEncrypted = true;
                    }
                } catch (Throwable ignored) {
                    // Neither flag is read when the first lookup fails.
                    dataEncrypted = true;
                }
                boolean hasVideo = json.optBoolean("hasVideo", false);
                // hasVideo is combined with OR, so once any write sets it to true this method
                // never turns it back to false.
                json.put("hasVideo", screenshotEnabled || hasVideo);
                json.put("dataEncrypted", dataEncrypted);

                writeJournal(journalFile, json.toString());
                // Parses the same JSON object that was just written, so the result matches the
                // file without reading it again.
                return parseRecovery(json);
            } catch (Throwable t) {
                Verbose.debugE(() -> t + "[SESSION-RECOVERY] Failed to record crash journal", Verbose.LogTag.SESSION_UPLOAD);
                return null;
            }
        }
    }

    /**
     * Reads the journal as UTF-8 JSON. A missing or empty journal is first replaced by a non-empty
     * backup; for example, a crash after the journal was moved to .bak but before the temp rename
     * leaves only .bak, which is renamed back to session_recovery.json.
     */
    public static JSONObject loadJournalJson(File journalFile) throws IOException, JSONException {
        File effectiveFile = journalFile;
        if (!effectiveFile.exists() || effectiveFile.length() <= 0) {
            File parent = effectiveFile.getParentFile();
            if (parent != null) {
                File backup = new File(parent, "session_recovery.json.bak");
                // Move a non-empty backup into place; read it directly when that fails.
                if (backup.exists() && backup.length() != 0
                        && (!effectiveFile.exists() || effectiveFile.length() != 0
                                || !effectiveFile.delete() || !backup.renameTo(effectiveFile))
                        && (effectiveFile.exists() || !backup.renameTo(effectiveFile))) {
                    effectiveFile = backup;
                }
            }
        }
        // With neither file present, an empty object is returned, so callers start a fresh
        // journal.
        if (!effectiveFile.exists()) {
            return new JSONObject();
        }

        // An existing zero-length journal with no usable backup gets here as an empty string,
        // which the JSONObject constructor rejects with a JSONException.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(effectiveFile), StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            // The initial capacity is capped at the buffer size; larger files still read fully as
            // the builder grows.
            StringBuilder builder = new StringBuilder((int) Math.min(effectiveFile.length(), (long) buffer.length));
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
            return new JSONObject(builder.toString());
        }
    }

    /**
     * Builds a JournalEntry from the journal keys. dataEncrypted and videoTargetEncrypted default
     * to true, and videoCompleted defaults to false.
     */
    public static JournalEntry parseRecovery(JSONObject json) {
        JSONObject crashData = json.optJSONObject("crashData");
        String videoType = json.optString("videoType", null);
        // Used when the stored type is missing or unknown
        int videoTypeInt = 2;
        if (videoType != null) {
            int[] types = new int[3];
            // Only the first three entries of VideoTypeList.types are checked, so that array must
            // hold at least three, or arraycopy throws.
            System.arraycopy(VideoTypeList.types, 0, types, 0, 3);
            for (final int testType : types) {
                // Matching ignores case, so a stored name in any case maps back to its type.
                if (VideoTypes.nameOf(testType).equalsIgnoreCase(videoType)) {
                    videoTypeInt = testType;
                    break;
                }
            }
        }
        return new JournalEntry(
                json.optString("localSessionId", null),
                json.optString("backendSessionId", null),
                crashData,
                json.optBoolean("dataEncrypted", true),
                json.optString("videoPath", null),
                videoTypeInt,
                json.optBoolean("videoCompleted", false),
                json.optBoolean("videoTargetEncrypted", true)
        );
    }

    /**
     * Returns null for a null folder, when neither the journal nor its backup exists (without
     * parsing anything), or on any failure, which is only logged.
     */
    public static JournalEntry readJournal(File sessionDir) {
        if (sessionDir == null) {
            return null;
        }
        try {
            synchronized (LOCK) {
                File journalFile = new File(sessionDir, "session_recovery.json");
                File backup = new File(sessionDir, "session_recovery.json.bak");
                if (!journalFile.exists() && !backup.exists()) {
                    return null;
                }
                JSONObject json = loadJournalJson(journalFile);
                return parseRecovery(json);
            }
        } catch (Throwable t) {
            Verbose.debugE(() -> PathMessages.appendPath(sessionDir,
                    new StringBuilder().append(t).append("[SESSION-RECOVERY] Failed to read journal: ")),
                    Verbose.LogTag.SESSION_UPLOAD);
            return null;
        }
    }

    /**
     * Records the session's video file in its journal, merging with any crash data already there.
     * It does nothing without a non-empty local id and a video file, and it logs failures instead
     * of throwing them.
     */
    public static void record(
            String localSessionId,
            String backendSessionId,
            File videoFile,
            boolean encrypted,
            int videoType,
            boolean targetEncrypted
    ) {
        if (localSessionId == null || localSessionId.isEmpty() || videoFile == null) {
            return;
        }
        synchronized (LOCK) {
            try {
                // The journal lives next to the video file; the folder derived from the session id
                // is used only when the file has no parent.
                File sessionDir = videoFile.getParentFile();
                if (sessionDir == null) {
                    sessionDir = new File(FileNameProvider.folderPath(localSessionId, true));
                }
                File journalFile = new File(sessionDir, "session_recovery.json");
                JSONObject json = loadJournalJson(journalFile);
                long now = System.currentTimeMillis();
                json.put("localSessionId", localSessionId);
                // A null or empty backend id keeps whatever id the journal already holds.
                if (backendSessionId != null && !backendSessionId.isEmpty()) {
                    json.put("backendSessionId", backendSessionId);
                }
                json.put("createdAt", json.optLong("createdAt", now));
                json.put("updatedAt", now);
                json.put("hasVideo", true);
                // Only the file name is stored, so the path is relative to the folder that holds
                // the journal.
                json.put("videoPath", videoFile.getName());
                // A type of 0 is stored as the name of type 2, the same fallback that
                // parseRecovery uses for a missing or unknown name.
                json.put("videoType", VideoTypes.nameOf(videoType != 0 ? videoType : 2));
                // The encrypted argument is stored under the videoCompleted key, which
                // parseRecovery reads back into the entry's completion flag.
                json.put("videoCompleted", encrypted);
                json.put("videoTargetEncrypted", targetEncrypted);
                writeJournal(journalFile, json.toString());
            } catch (Throwable t) {
                Verbose.debugE(() -> t + "[SESSION-RECOVERY] Failed to record video journal", Verbose.LogTag.SCREEN_RECORDING);
            }
        }
    }

    /**
     * Deletes every journal file of the folder while holding LOCK, and logs failures instead of
     * throwing them.
     */
    public static void clearJournalSafely(File sessionDir) {
        try {
            synchronized (LOCK) {
                deleteJournalFiles(sessionDir);
            }
        } catch (Throwable t) {
            Verbose.debugE(() -> t + "[SESSION-RECOVERY] Failed to clear journal",
                    Verbose.LogTag.SESSION_UPLOAD);
        }
    }

    /**
     * Without crash data the whole journal is deleted. With crash data, only the video keys are
     * removed and hasVideo is set to false, so the crash record survives.
     */
    public static void remove(String localSessionId) {
        if (localSessionId == null || localSessionId.isEmpty()) {
            return;
        }
        try {
            File sessionDir = new File(FileNameProvider.folderPath(localSessionId, true));
            File journalFile = new File(sessionDir, "session_recovery.json");
            synchronized (LOCK) {
                JSONObject json = loadJournalJson(journalFile);
                if (!json.has("crashData")) {
                    deleteJournalFiles(sessionDir);
                    return;
                }
                json.remove("videoPath");
                json.remove("videoType");
                json.remove("videoCompleted");
                json.remove("videoTargetEncrypted");
                json.put("hasVideo", false);
                json.put("updatedAt", System.currentTimeMillis());
                writeJournal(journalFile, json.toString());
            }
        } catch (Throwable t) {
            Verbose.debugE(() -> t + "[SESSION-RECOVERY] Failed to clear video journal",
                    Verbose.LogTag.SESSION_UPLOAD);
        }
    }

    /**
     * Same as clearJournalSafely, but derives the folder from the session id and ignores a null or
     * empty id.
     */
    public static void clearSessionJournal(String localSessionId) {
        if (localSessionId == null || localSessionId.isEmpty()) {
            return;
        }
        try {
            synchronized (LOCK) {
                deleteJournalFiles(new File(FileNameProvider.folderPath(localSessionId, true)));
            }
        } catch (Throwable t) {
            Verbose.debugE(() -> t + "[SESSION-RECOVERY] Failed to clear journal for session: " + localSessionId,
                    Verbose.LogTag.SESSION_UPLOAD);
        }
    }

    /**
     * Deletes the journal, then its backup, then any leftover temp files. Each failure is only
     * logged, so the later deletions still run.
     */
    public static void deleteJournalFiles(File sessionDir) {
        File journalFile = new File(sessionDir, "session_recovery.json");
        if (journalFile.exists() && !journalFile.delete()) {
            Verbose.debugW(() -> PathMessages.appendPath(journalFile,
                    new StringBuilder("[SESSION-RECOVERY] Failed to delete journal: ")),
                    Verbose.LogTag.SESSION_UPLOAD);
        }
        File backup = new File(sessionDir, "session_recovery.json.bak");
        if (backup.exists() && !backup.delete()) {
            Verbose.debugW(() -> PathMessages.appendPath(backup,
                    new StringBuilder("[SESSION-RECOVERY] Failed to delete journal backup: ")),
                    Verbose.LogTag.SESSION_UPLOAD);
        }
        deleteTempFiles(sessionDir);
    }

    /**
     * A temp file that is already missing is skipped; a delete that fails is only logged.
     */
    public static void deleteTempFile(File tempFile) {
        if (tempFile.exists() && !tempFile.delete()) {
            Verbose.debugW(() -> PathMessages.appendPath(tempFile,
                    new StringBuilder("[SESSION-RECOVERY] Failed to delete temp journal: ")),
                    Verbose.LogTag.SESSION_UPLOAD);
        }
    }
}
