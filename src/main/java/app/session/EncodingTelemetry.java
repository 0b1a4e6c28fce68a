/*
 * Collects per-session encoding counters and reports them. The counters are AtomicLongs, so
 * concurrent increments are not lost. recordCaptureSkipped bumps the skipped count and logs the
 * running total; recordSessionComplete2 derives the session duration and average encode time, logs
 * them, and sends one "Encoding Session Complete" event with backend names and totals.
 */
package app.session;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public final class EncodingTelemetry {
    /**
     * Plain field that must be set before recordSessionComplete2; left at 0, the reported duration
     * becomes the full current epoch time in milliseconds.
     */
    public long startTimeMs;
    public final AtomicLong framesEncoded = new AtomicLong(0);
    public final AtomicLong encodeTimeMs = new AtomicLong(0);
    public final AtomicLong failureCount = new AtomicLong(0);
    public final AtomicLong fallbackCount = new AtomicLong(0);
    public final AtomicLong sessionCount = new AtomicLong(0);
    public final AtomicLong skippedFrames;
    public final AtomicLong bytesWritten;
    public final AtomicLong errorCount;
    public EncoderBackend selectedBackend = null;
    public EncoderBackend fallbackBackend = null;

    public EncodingTelemetry() {
        this.errorCount = new AtomicLong(0);
        this.skippedFrames = new AtomicLong(0);
        this.bytesWritten = new AtomicLong(0);
    }

    public final void recordCaptureSkipped(long frameId, String reason) {
        this.skippedFrames.incrementAndGet();
        Log.d("EncodingTelemetry", "recordCaptureSkipped: frameId=" + frameId + ", reason=" + reason + ", totalSkipped=" + this.skippedFrames.get());
    }

    public final void recordSessionComplete2(long fileSize, boolean successful) {
        long durationMs = System.currentTimeMillis() - this.startTimeMs;
        long avgEncodeTimeMs = 0;
        // The guard avoids division by zero when no frames were encoded, leaving the average at 0;
        // otherwise, for example, 4500 ms over 30 frames gives 150, with integer division
        // truncating.
        if (this.framesEncoded.get() > 0) {
            avgEncodeTimeMs = this.encodeTimeMs.get() / this.framesEncoded.get();
        }
        Log.d("EncodingTelemetry", "recordSessionComplete: successful=" + successful + ", fileSize=" + fileSize + ", duration=" + durationMs + "ms, frames=" + this.framesEncoded.get() + ", avgEncodeTime=" + avgEncodeTimeMs);
        SdkEventLogger report = new SdkEventLogger().event("Encoding Session Complete");
        report.put("site_of_error", "EncodingTelemetry::recordSessionComplete()");
        // Null backends are reported as "unknown" and "none"; send receives 3 on success and 1 on
        // failure.
        report.put("successful", String.valueOf(successful)).put("selected_backend", this.selectedBackend != null ? this.selectedBackend.name() : "unknown").put("fallback_backend", this.fallbackBackend != null ? this.fallbackBackend.name() : "none").put("session_duration_ms", String.valueOf(durationMs)).put("frame_count", String.valueOf(this.framesEncoded.get())).put("average_encode_time_ms", String.valueOf(avgEncodeTimeMs)).put("total_failures", String.valueOf(this.failureCount.get())).put("total_fallbacks", String.valueOf(this.fallbackCount.get())).put("file_size_bytes", String.valueOf(fileSize)).send(successful ? 3 : 1);
    }
}
