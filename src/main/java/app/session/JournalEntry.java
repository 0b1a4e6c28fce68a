package app.session;

import org.json.JSONObject;

/**
 * One session's recovery journal (session_recovery.json) as SessionRecoveryJournal reads it: the
 * crash it recorded and the state its video was left in.
 */
public final class JournalEntry {
    public final String localSessionId;
    public final String backendSessionId;
    public final JSONObject crashData;
    public final boolean dataEncrypted;
    public final String videoPath;
    /** A {@link VideoTypes} value. */
    public final int videoType;
    public final boolean videoCompleted;
    public final boolean videoTargetEncrypted;

    public JournalEntry(String localSessionId, String backendSessionId, JSONObject crashData,
            boolean dataEncrypted, String videoPath, int videoType, boolean videoCompleted,
            boolean videoTargetEncrypted) {
        this.localSessionId = localSessionId;
        this.backendSessionId = backendSessionId;
        this.crashData = crashData;
        this.dataEncrypted = dataEncrypted;
        this.videoPath = videoPath;
        this.videoType = videoType;
        this.videoCompleted = videoCompleted;
        this.videoTargetEncrypted = videoTargetEncrypted;
    }
}
