/*
 * Immutable value holding pending session, video and debug-log counts. Two instances are equal
 * when all three counts match. `hashCode` is built from the same three fields, so it agrees with
 * `equals`.
 */
package app.session;

public final class PendingCounts {
    public final int sessions;
    public final int videos;
    public final int debugLogs;

    public PendingCounts(int sessions, int videos, int debugLogs) {
        this.sessions = sessions;
        this.videos = videos;
        this.debugLogs = debugLogs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingCounts)) {
            return false;
        }
        PendingCounts uploadPendingCounts = (PendingCounts) obj;
        return this.sessions == uploadPendingCounts.sessions && this.videos == uploadPendingCounts.videos && this.debugLogs == uploadPendingCounts.debugLogs;
    }

    @Override
    public final int hashCode() {
        // Starts a 31-multiplier hash from `sessions`, folds in `videos` through
        // `HashCodes.combine`, then adds `debugLogs`.
        int i = this.sessions * 31;
        int hash = HashCodes.combine(this.videos, i, 31);
        return this.debugLogs + hash;
    }

    @Override
    public final String toString() {
        return "PendingCounts(sessions=" + this.sessions + ", videos=" + this.videos + ", debugLogs=" + this.debugLogs + ")";
    }
}
