package app.session;

import app.media.Track;

/**
 * Pairs a fixed trackId with a track that starts null and is assigned later.
 */
public final class TrackSlot {
    public final int trackId;
    public Track track;

    public TrackSlot(int trackId) {
        this.trackId = trackId;
    }
}
