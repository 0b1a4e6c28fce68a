/*
 * Three thread-safe long counters: position starts at 0, and the start and end times start at -1.
 */
package app.session;

import java.util.concurrent.atomic.AtomicLong;

public final class PlaybackCounters {
    public final AtomicLong position = new AtomicLong(0);
    public final AtomicLong startTime = new AtomicLong(-1);
    public final AtomicLong endTime = new AtomicLong(-1);

}
