package app.session;

/**
 * What readFooter found: pending is set when a valid trailer exists, and timestamp then holds the
 * file position where the trailer starts, which is where the samples end.
 */
public final class TimedFlag {
    public boolean pending;
    public long timestamp;
}
