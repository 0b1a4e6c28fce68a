package app.session;

/**
 * One edit of an edit list: how long it plays, where in the media it starts, and at what rate.
 */
public final class EditListEntry {
    public final long segmentDuration;
    public final int mediaTime;
    public final int mediaRate;

    public EditListEntry(long segmentDuration, int mediaTime, int mediaRate) {
        this.segmentDuration = segmentDuration;
        this.mediaTime = mediaTime;
        this.mediaRate = mediaRate;
    }
}
