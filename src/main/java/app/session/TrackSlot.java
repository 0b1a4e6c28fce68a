/*
 * Track id with a coroutine Job that stays null until assigned.
 */
package app.session;

import kotlinx.coroutines.Job;

public final class TrackSlot {
    public final int trackId;
    public Job track;

    public TrackSlot(int trackId) {
        this.trackId = trackId;
    }
}
