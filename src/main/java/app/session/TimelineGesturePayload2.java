/*
 * Immutable value holding a gesture code, a time in seconds and x/y coordinates, with value-based
 * equality and hashing.
 */
package app.session;

public final class TimelineGesturePayload2 {
    public final int gesture;
    public final float timeSeconds;
    public final int x;
    public final int y;

    public TimelineGesturePayload2(int gesture, float timeSeconds, int x, int y) {
        this.gesture = gesture;
        this.timeSeconds = timeSeconds;
        this.x = x;
        this.y = y;
    }

    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimelineGesturePayload2)) return false;
        TimelineGesturePayload2 that = (TimelineGesturePayload2) o;

        if (this.gesture != that.gesture) return false;

        // Float.compare makes NaN equal itself and 0.0f differ from -0.0f, which matches
        // floatToIntBits in hashCode, so equal objects hash alike.
        if (Float.compare(this.timeSeconds, that.timeSeconds) != 0) return false;
        if (this.x != that.x) return false;
        return  this.y == that.y;
    }

    @Override public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31; y is added last without a
        // multiplier.
        int gestureHash = gesture * 31;
        int timeHash = (Float.floatToIntBits(timeSeconds) + gestureHash) * 31;
        int combined = HashCodes.combine(x, timeHash, 31);
        return y + combined;
    }

    @Override public final String toString() {
        return "TimelineGestureTrailPayload(" +
                "gesture=" + gesture +
                ", timeSeconds=" + timeSeconds +
                ", x=" + x +
                ", y=" + y +
                ")";
    }


}
