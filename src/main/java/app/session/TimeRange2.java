/*
 * Immutable pair of start and end longs, stored as given without checking their order.
 */
package app.session;

public final class TimeRange2 {
    public final long end;
    public final long start;

    public TimeRange2(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
