/*
 * Holds the state of one session upload: its directory, session and zip files, and its creation
 * time and timeout. It also tracks flags for progress, completion, closure, retry permission,
 * failure and cancellation, plus a retry count, next attempt time and scheduling phase. Its
 * methods check for a backend session id and compute the next retry time. They also set the
 * session file, reading a backend id from disk through BackendSessionStore when none is known yet.
 */
package app.session;

import com.uxcam.PathMessages;
import com.uxcam.screenaction.log.Verbose;

import app.session.BackendSessionStore;

import java.io.File;
import java.util.concurrent.ThreadLocalRandom;

public final class UploadSession {

    public final String localSessionId;

    public File sessionDir;
    public File sessionFile;
    public File zipFile;

    public long createdAtMs;
    /**
     * 3,600,000 ms is one hour.
     */
    public long timeoutMs = 3600000L;

    public boolean uploadInProgress = false;
    public boolean uploadFinished = false;
    public boolean sessionClosed = false;
    public boolean retryAllowed = true;
    public boolean failed = false;
    public boolean cancelled = false;
    public int retryCount = 0;
    public long nextAttemptAtMs = 0;
    public ScheduleState phase = ScheduleState.WAITING_FOR_DATA;

    public String sessionKey;
    public String backendSessionId;

    /**
     * An id counts only when it is non-null and non-empty.
     */
    public final boolean hasBackendSessionId() {
        return backendSessionId != null && !backendSessionId.isEmpty();
    }

    /**
     * Sets the next attempt time and returns the delay. jitterRange is 29,700 ms, nextLong gives 0
     * to 29,700, and subtracting 14,850 yields -14,850 to +14,850. The delay therefore lands
     * between 282,150 and 311,850 ms.
     */
    public final long scheduleNextAttempt() {
        long base = 297_000;
        long jitterRange = (long) (base * 0.1);
        long backoff = base;

        // Jitter spread around zero, from -jitterRange / 2 to about +jitterRange / 2
        long jitter = jitterRange > 0
                ? ThreadLocalRandom.current().nextLong(1 + jitterRange) - jitterRange / 2
                : 0;

        long delayMs = backoff + jitter;
        // The delay does not grow with retryCount; every attempt uses the same base.
        retryCount++;
        nextAttemptAtMs = System.currentTimeMillis() + delayMs;

        return delayMs;
    }

    public UploadSession(long createdAtMs, String localSessionId) {
        this.localSessionId = localSessionId;
        this.createdAtMs = createdAtMs;
    }

    public final void setSessionFile(File sessionFile) {
        this.sessionFile = sessionFile;
        // An id already set is never overwritten from disk. An empty stored id is ignored, and a
        // read failure is only logged, leaving the id null.
        if (sessionFile != null && backendSessionId == null) {
            try {
                String backendId = BackendSessionStore.readBackendSessionId(sessionFile);
                if (backendId != null && !backendId.isEmpty())
                    this.backendSessionId = backendId;
            } catch (Exception e) {
                Verbose.debugE(() -> PathMessages.appendPath(sessionFile,
                        new StringBuilder("Failed to read backend session ID from disk for folder: ")),
                        Verbose.LogTag.DEFAULT);
            }
        }
    }
}
