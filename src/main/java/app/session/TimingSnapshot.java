/*
 * Immutable value holding two delays, a background timestamp and two flags. Equality, hashing and
 * the text form use all five fields. copy builds a changed instance, with a bitmask choosing which
 * fields keep their source values.
 */
package app.session;

import com.uxcam.datamodel.DataModelUtils;

/**
 * State for short-break detection.
 */
public final class TimingSnapshot {
    /**
     * The configured delay.
     */
    public final long configuredDelayMs;

    /**
     * The delay currently used for the check.
     */
    public final long armedDelayMs;

    /**
     * Timestamp of when the app was in background.
     */
    public final long backgroundAtMs;

    /**
     * Flag to track if the recording was stopped during background cycle.
     */
    public final boolean backgroundStopped;
    public final boolean pausedForAnotherApp;

    /**
     * Every delay and timestamp starts at zero and both flags start false.
     */
    public TimingSnapshot() {
        this(0, 0, 0, false, false);
    }

    public TimingSnapshot(long configuredDelayMs, long armedDelayMs, long backgroundAtMs, boolean backgroundStopped, boolean pausedForAnotherApp) {
        this.configuredDelayMs = configuredDelayMs;
        this.armedDelayMs = armedDelayMs;
        this.backgroundAtMs = backgroundAtMs;
        this.backgroundStopped = backgroundStopped;
        this.pausedForAnotherApp = pausedForAnotherApp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimingSnapshot)) {
            return false;
        }
        TimingSnapshot that = (TimingSnapshot) obj;
        // All five fields must match exactly; because the class is final, the instanceof check is
        // enough to rule out other types.
        return this.configuredDelayMs == that.configuredDelayMs &&
                this.armedDelayMs == that.armedDelayMs &&
                this.backgroundAtMs == that.backgroundAtMs &&
                this.backgroundStopped == that.backgroundStopped &&
                this.pausedForAnotherApp == that.pausedForAnotherApp;
    }

    @Override
    public final int hashCode() {
        // Folds the fields through the HashUtil2 and HashUtil combiners with factor 31, innermost
        // first, starting from configuredDelayMs's hash times 31, then adds the last flag's
        // Boolean hash. It reads exactly the fields that equals compares.
        return Boolean.hashCode(this.pausedForAnotherApp) +
                HashUtil.combineHash(this.backgroundStopped,
                        HashUtil2.combineHash((long) this.backgroundAtMs,
                                HashUtil2.combineHash((long) this.armedDelayMs,
                                        Long.hashCode(this.configuredDelayMs) * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        // The printed label is ShortBreakState, followed by each field as name=value.
        StringBuilder sb = new StringBuilder("ShortBreakState(configuredDelayMs=");
        sb.append(this.configuredDelayMs);
        sb.append(", armedDelayMs=");
        sb.append(this.armedDelayMs);
        sb.append(", backgroundAtMs=");
        sb.append(this.backgroundAtMs);
        sb.append(", backgroundStopped=");
        sb.append(this.backgroundStopped);
        sb.append(", pausedForAnotherApp=");
        // The final flag and the closing parenthesis go through DataModelUtils, and its returned
        // string is the result.
        return DataModelUtils.appendBooleanAndChar(sb, this.pausedForAnotherApp, ')');
    }

    /**
     * Mask bits 1, 2, 4, 8 and 16 map to configuredDelayMs, armedDelayMs, backgroundAtMs,
     * backgroundStopped and pausedForAnotherApp. A set bit keeps the source's value and a clear
     * bit takes the argument. configuredDelayMs has no argument, so it becomes 0 when its bit is
     * clear. For example, mask 1 with arguments 500, 1000, true, false keeps configuredDelayMs and
     * sets the other fields to 500, 1000, true and false.
     */
    public static TimingSnapshot copy(TimingSnapshot timingSnapshot, long armedDelayMs, long backgroundAtMs, boolean backgroundStopped, boolean pausedForAnotherApp, int mask) {
        // Mask 31 yields a copy equal to the source, and mask 0 zeroes configuredDelayMs.
        return new TimingSnapshot((mask & 1) != 0 ? timingSnapshot.configuredDelayMs : 0, (mask & 2) != 0 ? timingSnapshot.armedDelayMs : armedDelayMs, (mask & 4) != 0 ? timingSnapshot.backgroundAtMs : backgroundAtMs, (mask & 8) != 0 ? timingSnapshot.backgroundStopped : backgroundStopped, (mask & 16) != 0 ? timingSnapshot.pausedForAnotherApp : pausedForAnotherApp);
    }
}
