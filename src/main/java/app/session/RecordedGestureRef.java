/*
 * Immutable value pairing a gesture id with a raw session time. Equality and hashing cover both
 * fields, so it can key hash maps and sets.
 */
package app.session;

public final class RecordedGestureRef {
    public final long gestureId;
    public final long rawSessionTimeUs;

    public RecordedGestureRef(long gestureId, long rawSessionTimeUs) {
        this.gestureId = gestureId;
        this.rawSessionTimeUs = rawSessionTimeUs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordedGestureRef)) {
            return false;
        }
        RecordedGestureRef recordedGestureRef = (RecordedGestureRef) other;
        return this.gestureId == recordedGestureRef.gestureId && this.rawSessionTimeUs == recordedGestureRef.rawSessionTimeUs;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier mix: id 1 and time 2 give 1*31 + 2 = 33, since Long.hashCode of a
        // small non-negative value is the value itself.
        return (Long.hashCode(this.gestureId) * 31) + Long.hashCode(this.rawSessionTimeUs);
    }

    @Override
    public String toString() {
        return "RecordedGestureRef(gestureId=" + this.gestureId + ", rawSessionTimeUs=" + this.rawSessionTimeUs + ')';
    }
}
