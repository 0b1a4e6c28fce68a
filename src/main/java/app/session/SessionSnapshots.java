/*
 * Captures a stop anchor that pairs the session clock's readings with the current wall time and
 * the monotonic nanosecond clock. If the clock cannot be obtained, elapsed and wall start stay 0,
 * and wall start is also 0 when the clock is not running. Values pass to StopAnchor as nanos,
 * elapsed, reason, wall start, wall end.
 */
package app.session;

import android.os.SystemClock;

public abstract class SessionSnapshots {

    public static StopAnchor createSnapshot(String reason) {
        SessionClock clock;
        try {
            clock = ServiceContainer.getInstance().sessionClock();
        } catch (Throwable t) {
            clock = null;
        }

        long wallStart = 0;
        long elapsed = 0;
        if (clock != null) {
            elapsed = clock.elapsedMillis();
            wallStart = clock.getRunning() ? clock.getStartWallClock() : 0;
        }
        long wallEnd = System.currentTimeMillis();
        long nanosEnd = SystemClock.elapsedRealtimeNanos();
        return new StopAnchor(nanosEnd, elapsed, reason, wallStart, wallEnd);
    }
}
