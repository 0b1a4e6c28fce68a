/*
 * Receives capture metrics and events such as counts, durations, errors, mode changes and frame
 * statistics, plus a reset and a timer start. The nested defaults class fills omitted arguments
 * for three methods from a bitmask, then forwards to the interface method.
 */
package app.capture;

public interface CaptureReporter {

    public abstract class CaptureReporterDefaults {
        public static void recordCaptureFailure(CaptureReporter captureReporter, CaptureMode captureMode, Throwable error, boolean isFatal, int mask, Object marker) {
            // A non-null marker is rejected, so these helpers serve only plain calls that omit
            // arguments.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordCaptureFailure");
            }
            // Bit value 4 marks isFatal as omitted, so it defaults to false. Mask 4 gives false,
            // and mask 0 keeps the caller's value.
            if ((mask & 4) != 0) {
                isFatal = false;
            }
            captureReporter.recordCaptureFailure(captureMode, error, isFatal);
        }

        public static void recordOverlaySkipped(CaptureReporter captureReporter, String layerId, int totalSkipped, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordOverlaySkipped");
            }
            // Bit value 2 marks totalSkipped as omitted, so it defaults to 0.
            if ((mask & 2) != 0) {
                totalSkipped = 0;
            }
            captureReporter.recordOverlaySkipped(layerId, totalSkipped);
        }

        public static void recordPixelCopyResult(CaptureReporter captureReporter, int result, int resultCode, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recordPixelCopyResult");
            }
            // Bit value 2 marks resultCode as omitted, so it defaults to 1.
            if ((mask & 2) != 0) {
                resultCode = 1;
            }
            captureReporter.recordPixelCopyResult(result, resultCode);
        }
    }

    void recordAllocation(int width, long bytes);

    void recordAttempt(int attempt);

    void recordCaptureFailure(CaptureMode mode, Throwable error, boolean isFatal);

    void recordCaptureStart();

    void recordCode(int code, String message);

    void recordDuration(long ms, CaptureMode mode);

    void recordError(String message);

    void recordEvent(String message);

    void recordFloatMetric(String key, float value);

    void recordFrameStats(int total, int dropped, int completed);

    void recordLatency(int attempt, long milliseconds);

    void recordMessage(String text);

    /**
     * The cause of a switch is given as FrameMetadata, while recordTransition takes both modes and
     * a text reason.
     */
    void recordModeSwitch(CaptureMode from, FrameMetadata because);

    void recordOverlaySkipped(String layerId, int totalSkipped);

    void recordPair(String key, String value);

    void recordPixelCopyResult(int result, int resultCode);

    void recordRange(long min, long max);

    void recordRetryCount(int count);

    void recordRgb(float maxRgb, float avgRgb, float minRgb);

    void recordSize(int width, int height);

    void recordSkipReason(String reason);

    void recordSource(CaptureCapabilityProfile profile);

    void recordStringMetric(String key, String value);

    void recordSuccess(boolean success);

    void recordTimestamp(long frameTimeMs);

    void recordTransition(CaptureMode from, CaptureMode to, String reason);

    void recordWarning(String message);

    void reset();

    /**
     * Returns a Stopwatch whose stop call yields the elapsed reading as a long.
     */
    Stopwatch startTimer();
}
