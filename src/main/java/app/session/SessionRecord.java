/*
 * Mutable record of an upload session that is saved as JSON. fromJson and toJson read and write
 * the same keys; toJson fills in the current time for a zero lastUpdated and WAITING_FOR_DATA for
 * a null status. fromState and applyToState copy fields between the record and an UploadSession by
 * fixed pairs whose names differ, for example hasVideo with retryAllowed and lastError with
 * sessionKey. Equality and hash code depend only on localSessionId.
 */
package app.session;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionRecord {
    public boolean cancelled;
    public int cancelReason;
    public String lastError;
    public String dataFile;
    public String sessionFolder;
    public String videoFile;
    public int failureCount;
    public String status;
    public String localSessionId;
    public String backendSessionId;
    public boolean hasVideo;
    public boolean dataReady;
    public boolean videoReady;
    public boolean videoEncrypted;
    public boolean uploadedData;
    public boolean uploadedVideo;
    public long createdAt;
    public long lastUpdated;
    public boolean pairTimeoutReached;

    public static SessionRecord fromJson(JSONObject json) {
        SessionRecord record = new SessionRecord();
        // A missing string key becomes null rather than an empty string.
        record.localSessionId = json.optString("localSessionId", null);
        record.backendSessionId = json.optString("backendSessionId", null);
        // hasVideo is the only flag that defaults to true when absent; the other flags default to
        // false.
        record.hasVideo = json.optBoolean("hasVideo", true);
        record.dataReady = json.optBoolean("dataReady", false);
        record.videoReady = json.optBoolean("videoReady", false);
        record.dataFile = json.optString("dataFile", null);
        record.videoFile = json.optString("videoFile", null);
        record.videoEncrypted = json.optBoolean("videoEncrypted", false);
        record.uploadedData = json.optBoolean("uploadedData", false);
        record.uploadedVideo = json.optBoolean("uploadedVideo", false);
        // createdAt must be read before lastUpdated, because a missing lastUpdated falls back to
        // it. When both keys are missing, both get the same current time.
        record.createdAt = json.optLong("createdAt", System.currentTimeMillis());
        record.lastUpdated = json.optLong("lastUpdated", record.createdAt);
        record.lastError = json.optString("lastError", null);
        record.pairTimeoutReached = json.optBoolean("pairTimeoutReached", false);
        record.sessionFolder = json.optString("sessionFolder", null);
        // A missing status reads as WAITING_FOR_DATA, the same default that toJson writes for a
        // null status.
        record.status = json.optString("status", "WAITING_FOR_DATA");
        record.cancelled = json.optBoolean("cancelled", false);
        record.cancelReason = json.optInt("cancelReason", 0);
        record.failureCount = json.optInt("failureCount", 0);
        return record;
    }

    /**
     * JSONObject.put with a null value removes the key, so null string fields are left out of the
     * output, and fromJson reads them back as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("localSessionId", this.localSessionId);
        o.put("backendSessionId", this.backendSessionId);
        o.put("hasVideo", this.hasVideo);
        o.put("dataReady", this.dataReady);
        o.put("videoReady", this.videoReady);
        o.put("dataFile", this.dataFile);
        o.put("videoFile", this.videoFile);
        o.put("videoEncrypted", this.videoEncrypted);
        o.put("uploadedData", this.uploadedData);
        o.put("uploadedVideo", this.uploadedVideo);
        o.put("createdAt", this.createdAt);
        // A zero lastUpdated, the default for a record that was never loaded or built from state,
        // is written as the current time instead of 0.
        o.put("lastUpdated", this.lastUpdated == 0 ? System.currentTimeMillis() : this.lastUpdated);
        o.put("lastError", this.lastError);
        o.put("pairTimeoutReached", this.pairTimeoutReached);
        o.put("sessionFolder", this.sessionFolder);
        o.put("status", this.status == null ? "WAITING_FOR_DATA" : this.status);
        o.put("cancelled", this.cancelled);
        o.put("cancelReason", this.cancelReason);
        o.put("failureCount", this.failureCount);
        return o;
    }

    /**
     * Snapshots an UploadSession into a new record. It copies the same field pairs that
     * applyToState restores, and lastUpdated is stamped with the time of the conversion.
     */
    public static SessionRecord fromState(UploadSession state) {
        SessionRecord record = new SessionRecord();
        record.localSessionId = state.localSessionId;
        record.backendSessionId = state.backendSessionId;
        // The fields pair by fixed mapping, not by name: hasVideo holds retryAllowed, dataReady
        // holds uploadInProgress and videoReady holds uploadFinished. Any change here must be
        // matched in applyToState.
        record.hasVideo = state.retryAllowed;
        record.dataReady = state.uploadInProgress;
        record.videoReady = state.uploadFinished;
        // Files are stored as absolute paths, and a null file stays null. applyToState turns these
        // paths back into File objects.
        record.dataFile = state.sessionDir != null ? state.sessionDir.getAbsolutePath() : null;
        record.videoFile = state.zipFile != null ? state.zipFile.getAbsolutePath() : null;
        record.videoEncrypted = state.sessionClosed;
        record.uploadedData = state.failed;
        record.uploadedVideo = state.cancelled;
        record.createdAt = state.createdAtMs;
        record.lastUpdated = System.currentTimeMillis();
        record.lastError = state.sessionKey;
        // The check is strictly greater than. Example: createdAtMs 1000, timeoutMs 500 and a
        // current time of 1600 give 600 > 500, so it is true; a current time of 1500 gives false.
        record.pairTimeoutReached = System.currentTimeMillis() - state.createdAtMs > state.timeoutMs;
        record.sessionFolder = state.sessionFile != null ? state.sessionFile.getAbsolutePath() : null;
        // Stores the enum constant's name, which applyToState parses back with
        // ScheduleState.valueOf.
        record.status = state.phase != null ? state.phase.name() : "WAITING_FOR_DATA";
        // cancelled and cancelReason are not taken from the state, so they keep their defaults of
        // false and 0.
        record.failureCount = state.retryCount;
        return record;
    }

    /**
     * Restores this record into an existing session. localSessionId is never copied. sessionFile
     * is assigned in priority order: the data path's parent, then the video path's parent, then
     * sessionFolder through the setter, with the last non-null source winning.
     */
    public void applyToState(UploadSession state) {
        state.retryAllowed = this.hasVideo;
        state.uploadInProgress = this.dataReady;
        state.uploadFinished = this.videoReady;
        state.createdAtMs = this.createdAt;
        state.failed = this.uploadedData;
        state.cancelled = this.uploadedVideo;
        state.sessionClosed = this.videoEncrypted;
        state.sessionKey = this.lastError;
        // Negative counts clamp to zero, so a stored -3 restores as 0.
        state.retryCount = Math.max(0, this.failureCount);
        // A null or empty backend id leaves the session's current id in place rather than erasing
        // it.
        if (this.backendSessionId != null && !this.backendSessionId.isEmpty()) {
            state.backendSessionId = this.backendSessionId;
        }
        if (this.dataFile != null) {
            File folder = new File(this.dataFile);
            state.sessionDir = folder;
            if (folder.getParentFile() != null) {
                state.sessionFile = folder.getParentFile();
            }
        }
        if (this.videoFile != null) {
            File zip = new File(this.videoFile);
            state.zipFile = zip;
            if (zip.getParentFile() != null) {
                // Overrides any parent folder taken from dataFile just above.
                state.sessionFile = zip.getParentFile();
            }
        }
        if (this.sessionFolder != null) {
            // Goes through setSessionFile instead of assigning the field, and runs last, so an
            // explicit session folder takes precedence over both derived parents.
            state.setSessionFile(new File(sessionFolder));
        }
        // A null status leaves state.phase untouched, while an unknown name such as "FOO" falls
        // back to WAITING_FOR_DATA.
        if (this.status != null) {
            ScheduleState phase = null;
            try {
                phase = ScheduleState.valueOf(this.status);
            } catch (IllegalArgumentException ignore) {
                phase = ScheduleState.WAITING_FOR_DATA;
            }
            if (phase != null) {
                state.phase = phase;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SessionRecord)) {
            return false;
        }
        SessionRecord other = (SessionRecord) o;
        // Only the local id is compared, so two records with null ids are equal; hashCode returns
        // 0 for a null id to stay consistent.
        return Objects.equals(this.localSessionId, other.localSessionId);
    }

    @Override
    public int hashCode() {
        return this.localSessionId != null ? this.localSessionId.hashCode() : 0;
    }
}
