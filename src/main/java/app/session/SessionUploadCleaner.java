/*
 * Removes finished or empty upload sessions from memory and from disk. It works on a
 * `SessionRegistry` (held as `FrameMarker` and cast at each use) and deletes session folders and
 * files. For sessions that never got a backend id, it also decrements the offline-session counter.
 * Whenever `DebugLogSupport` reports debug logging on, the file `UXCamDebugLog.log` in a session
 * folder is kept. `loadSession` rebuilds a session from the registry, its records or the folder on
 * disk. The cleanup methods then use the flags and file fields that `loadSession` fills in.
 */
package app.session;

import android.content.Context;

import app.session.BackendSessionStore;
import app.session.FileNameProvider;

import com.uxcam.PathMessages;
import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.util.Iterator;

public final class SessionUploadCleaner {
    /**
     * Always the `SessionRegistry` passed to the constructor; every method casts it back to that
     * type.
     */
    public final FrameMarker store;
    public final DebugLogSupport debugLogPolicy;

    public SessionUploadCleaner(SessionRegistry sessionRegistry, DebugLogSupport debugLogSupport) {
        this.store = sessionRegistry;
        this.debugLogPolicy = debugLogSupport;
    }

    /**
     * The `dataUploaded` and `videoUploaded` labels print the `failed` and `cancelled` flags, the
     * same flags `cleanupCompletedSession` treats as its completion markers.
     */
    public static String describeCompletion(String localSessionId, UploadSession uploadSession) {
        return "[UPLOAD-FLOW] \u2713\u2713 Session upload COMPLETE - cleaning up session local=" + localSessionId + " backend=" + uploadSession.backendSessionId + " dataUploaded=" + uploadSession.failed + " videoUploaded=" + uploadSession.cancelled;
    }

    public static void decrementOfflineCounter(UploadSession uploadSession, String logTag) {
        // Only sessions without a backend id are counted as offline, so sessions that have one,
        // and null sessions, leave the counter alone. Any exception from the counter is logged and
        // swallowed.
        if (uploadSession == null || uploadSession.hasBackendSessionId()) {
            return;
        }
        Context injectContext = BackendSessionStore.getContext();
        if (injectContext == null) {
            Verbose.debugW(() -> logTag + " Unable to decrement offline counter: context null", Verbose.LogTag.SESSION_UPLOAD);
            return;
        }
        try {
            new OfflineSessionCounter(new SharedPrefsWriter(injectContext)).decrementOfflineSessionCount();
        } catch (Exception e) {
            Verbose.debugW(() -> logTag + " Unable to decrement offline counter: context null", Verbose.LogTag.SESSION_UPLOAD);
        }
    }

    public static void deleteFile(File file) {
        // Null and missing files are ignored, and a deletion is logged only when it succeeds.
        if (file != null && file.exists() && file.delete()) {
            Verbose.debugD(() -> "Deleted file: " + file.getPath(), Verbose.LogTag.SESSION_UPLOAD);
        }
    }

    public final void cleanupCompletedSession(UploadSession uploadSession) {
        // Data counts as done when `failed` is set. Video counts as done when `cancelled` is set
        // or retrying is not allowed: `failed` true with `retryAllowed` false cleans up even while
        // `cancelled` is false.
        boolean dataDone = uploadSession.failed;
        boolean videoDone = !uploadSession.retryAllowed || uploadSession.cancelled;
        if (dataDone && videoDone) {
            String localSessionId = uploadSession.localSessionId;
            // A null from `remove` means an earlier call already cleaned this session. Returning
            // here prevents a second counter decrement and a repeated deletion.
            if (((SessionRegistry) this.store).sessions.remove(localSessionId) == null) {
                Verbose.debugD(() -> "[UPLOAD-FLOW] Session local=" + localSessionId + " already cleaned up, skipping duplicate cleanup", Verbose.LogTag.SESSION_UPLOAD);
                return;
            }
            ((SessionRegistry) this.store).updateState(localSessionId, ScheduleState.COMPLETED);
            FrameMarker registry = this.store;
            File file = uploadSession.sessionFile;
            ((SessionRegistry) registry).releaseFolder(file);
            deleteSessionFiles(uploadSession);
            ((SessionRegistry) this.store).removeSession(localSessionId);
            Verbose.debugI(() -> describeCompletion(localSessionId, uploadSession), Verbose.LogTag.SESSION_UPLOAD);
        }
    }

    public final void deleteEmptyFolder(File file, String localSessionId) {
        String fileName;
        if (!file.exists()) {
            return;
        }
        // `listFiles` returns null for an unreadable folder or a non-directory, and this is
        // treated like an empty folder, so the folder is deleted.
        File[] listFilesSafe = file.listFiles();
        if (listFilesSafe == null || listFilesSafe.length == 0) {
            decrementOfflineCounter(((SessionRegistry) this.store).findSession(localSessionId), "[EMPTY-FOLDER]");
            BackendSessionStore.deleteRecursively(file);
            ((SessionRegistry) this.store).removeSession(localSessionId);
            Verbose.debugD(() -> "Deleted empty session folder " + localSessionId, Verbose.LogTag.SESSION_UPLOAD);
            return;
        }
        DebugLogSupport logPolicy = this.debugLogPolicy;
        logPolicy.getClass();
        boolean isDebugEnabled = DebugLogSupport.isDebugLogEnabled();
        for (File file2 : listFilesSafe) {
            if ("UXCamDebugLog.log".equals(file2.getName())) {
                // While debug logging is on, a folder holding the debug log is left entirely
                // untouched; otherwise the log is deleted and the scan continues.
                if (isDebugEnabled) {
                    return;
                }
                file2.delete();
            }
        }
        for (File file3 : listFilesSafe) {
            fileName = file3.getName();
            // Any remaining data or video file means something is still waiting to upload, so the
            // folder is kept.
            if (FileNameProvider.isDataFile(fileName) || FileNameProvider.isVideoFile(fileName)) {
                return;
            }
        }
        BackendSessionStore.deleteRecursively(file);
        ((SessionRegistry) this.store).removeSession(localSessionId);
        Verbose.debugD(() -> "Deleted session folder with no uploadable files " + localSessionId, Verbose.LogTag.SESSION_UPLOAD);
    }

    /**
     * Decrements the offline counter first, then removes the files. If the folder exists, it is
     * deleted recursively, unless debug logging is on and the debug log is present; in that case
     * every other entry is deleted and the folder stays. Without a folder, only `sessionDir` and
     * `zipFile` are deleted, one at a time.
     */
    public final void deleteSessionFiles(UploadSession uploadSession) {
        decrementOfflineCounter(uploadSession, "[SESSION-CLEANUP]");
        File file = uploadSession.sessionFile;
        if (file != null && file.exists()) {
            File debugLogFile = new File(file, "UXCamDebugLog.log");
            if (debugLogFile.exists()) {
                DebugLogSupport logPolicy = this.debugLogPolicy;
                logPolicy.getClass();
                if (DebugLogSupport.isDebugLogEnabled()) {
                    File[] listFilesSafe = file.listFiles();
                    if (listFilesSafe != null) {
                        for (File file2 : listFilesSafe) {
                            if (!file2.equals(debugLogFile)) {
                                BackendSessionStore.deleteRecursively(file2);
                            }
                        }
                    }
                    Verbose.debugD(() -> PathMessages.appendPath(file, new StringBuilder("Preserving session debug log file, cleaned other artifacts: ")), Verbose.LogTag.SESSION_UPLOAD);
                    return;
                }
            }
            BackendSessionStore.deleteRecursively(file);
            Verbose.debugD(() -> PathMessages.appendPath(file, new StringBuilder("Deleted session folder: ")), Verbose.LogTag.SESSION_UPLOAD);
            return;
        }
        deleteFile(uploadSession.sessionDir);
        deleteFile(uploadSession.zipFile);
    }

    /**
     * Returns true when no data or video file exists, whether through the `sessionDir` and
     * `zipFile` fields or by scanning the folder. The scan stops as soon as both kinds are found.
     */
    public final boolean cleanupIfNoUploads(UploadSession uploadSession) {
        boolean hasVideo = false;
        boolean hasData = uploadSession.sessionDir != null && uploadSession.sessionDir.exists();
        if (uploadSession.zipFile != null && uploadSession.zipFile.exists()) {
            hasVideo = true;
        }
        if (!hasData || !hasVideo) {
            File file = uploadSession.sessionFile;
            if (file != null && file.exists()) {
                File[] listFilesSafe = file.listFiles();
                if (listFilesSafe != null) {
                    for (File file2 : listFilesSafe) {
                        String name = file2.getName();
                        if (!hasData && FileNameProvider.isDataFile(name) && file2.exists()) {
                            hasData = true;
                        }
                        if (!hasVideo && FileNameProvider.isVideoFile(name) && file2.exists()) {
                            hasVideo = true;
                        }
                        if (hasData && hasVideo) {
                            break;
                        }
                    }
                }
            }
            if (!hasData && !hasVideo) {
                // The session is deleted and unregistered only when its local id does not match
                // `SessionKeys.getApiKey()` under `equalsSafe`; true is returned either way.
                if (!SessionKeys.equalsSafe(uploadSession.localSessionId, SessionKeys.getApiKey())) {
                    deleteSessionFiles(uploadSession);
                    ((SessionRegistry) this.store).removeSession(uploadSession.localSessionId);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the session up in the live map first, then among stored records, then as a folder
     * named after the id under `getRootPath(true)`. Any session found is registered through
     * `putSession`, so later calls hit the map. Returns null when nothing matches.
     */
    public final UploadSession loadSession(String localSessionId) {
        UploadSession uploadSession = ((SessionRegistry) this.store).findSession(localSessionId);
        if (uploadSession == null) {
            Iterator<SessionRecord> it = ((SessionRegistry) this.store).getRecords().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                SessionRecord next = it.next();
                if (localSessionId.equals(next.localSessionId)) {
                    uploadSession = ((SessionRegistry) this.store).toSession(next);
                    break;
                }
            }
        }
        if (uploadSession == null || uploadSession.sessionFile == null) {
            File file = new File(FileNameProvider.getRootPath(true), localSessionId);
            if (file.exists()) {
                if (uploadSession == null) {
                    uploadSession = new UploadSession(file.lastModified(), localSessionId);
                }
                uploadSession.setSessionFile(file);
                File[] listFilesSafe = file.listFiles();
                if (listFilesSafe != null) {
                    for (File file2 : listFilesSafe) {
                        String name = file2.getName();
                        // The first data file becomes `sessionDir` and the first video file
                        // becomes `zipFile`. Later matches do not replace them, and a name that is
                        // both data and video counts only as data.
                        if (uploadSession.sessionDir == null && FileNameProvider.isDataFile(name)) {
                            uploadSession.sessionDir = file2;
                            if (file2.getParentFile() != null) {
                                uploadSession.sessionFile = file2.getParentFile();
                            }
                        } else if (uploadSession.zipFile == null && FileNameProvider.isVideoFile(name)) {
                            uploadSession.zipFile = file2;
                            if (file2.getParentFile() != null) {
                                uploadSession.sessionFile = file2.getParentFile();
                            }
                        }
                    }
                }
                // With no video file, retrying is disabled, which lets `cleanupCompletedSession`
                // treat the video side as done.
                if (uploadSession.zipFile == null) {
                    uploadSession.retryAllowed = false;
                }
            }
        }
        if (uploadSession != null) {
            ((SessionRegistry) this.store).putSession(uploadSession);
        }
        return uploadSession;
    }
}
