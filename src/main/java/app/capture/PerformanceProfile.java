/*
 * Immutable value record of capture performance figures, with field-by-field equality, a matching
 * hash and a readable toString.
 */
package app.capture;

public final class PerformanceProfile {
    private final long averageCaptureTimeMs;
    private final int memoryUsageMB;
    private final float cpuUsagePercent;
    private final boolean supportsHighFrameRate;
    private final float recommendedFrameRate;

    public PerformanceProfile(long averageCaptureTimeMs, int memoryUsageMB, float cpuUsagePercent, boolean supportsHighFrameRate, float recommendedFrameRate) {
        this.averageCaptureTimeMs = averageCaptureTimeMs;
        this.memoryUsageMB = memoryUsageMB;
        this.cpuUsagePercent = cpuUsagePercent;
        this.supportsHighFrameRate = supportsHighFrameRate;
        this.recommendedFrameRate = recommendedFrameRate;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PerformanceProfile)) {
            return false;
        }
        PerformanceProfile performanceProfile = (PerformanceProfile) obj;
        if (this.averageCaptureTimeMs != performanceProfile.averageCaptureTimeMs) {
            return false;
        }
        if (this.memoryUsageMB != performanceProfile.memoryUsageMB) {
            return false;
        }
        // Float.compare makes NaN equal to NaN and separates 0.0f from -0.0f, which matches
        // floatToIntBits in hashCode.
        if (Float.compare(this.cpuUsagePercent, performanceProfile.cpuUsagePercent) != 0) {
            return false;
        }
        if (this.supportsHighFrameRate != performanceProfile.supportsHighFrameRate) {
            return false;
        }
        return Float.compare(this.recommendedFrameRate, performanceProfile.recommendedFrameRate) == 0;
    }

    public int hashCode() {
        // Fields are chained in declaration order: each step adds a field's hash and multiplies by
        // 31, and the last field is added without a multiply. With all-zero fields and
        // supportsHighFrameRate false, the result is (0 + 1237) * 31 = 38347, since
        // Boolean.hashCode(false) is 1237.
        int hashCodeCombineLong = LongHashCombiner.combineLong(this.averageCaptureTimeMs, 0, 31);
        int hashCodeWithCpu = (Float.floatToIntBits(this.cpuUsagePercent) + IntHashCombiner.combineInt(this.memoryUsageMB, hashCodeCombineLong, 31)) * 31;
        return BooleanHashCombiner.combineBoolean(this.supportsHighFrameRate, hashCodeWithCpu, 31) + Float.floatToIntBits(this.recommendedFrameRate);
    }

    public String toString() {
        return "PerformanceProfile(averageCaptureTimeMs=" + this.averageCaptureTimeMs + ", memoryUsageMB=" + this.memoryUsageMB + ", cpuUsagePercent=" + this.cpuUsagePercent + ", supportsHighFrameRate=" + this.supportsHighFrameRate + ", recommendedFrameRate=" + this.recommendedFrameRate + ")";
    }
}
