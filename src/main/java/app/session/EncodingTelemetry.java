package app.session;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public final class EncodingTelemetry {
    public long startTimeMs;
    public final AtomicLong framesEncoded = new AtomicLong(0);
    public final AtomicLong encodeTimeNs = new AtomicLong(0);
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
        new AtomicLong(0);
        new AtomicLong(0);
        this.skippedFrames = new AtomicLong(0);
        new AtomicLong(0);
        new AtomicLong(0);
        new AtomicLong(0);
        this.bytesWritten = new AtomicLong(0);
    }

    public final void recordCaptureSkipped(long j, String str) {
        this.skippedFrames.incrementAndGet();
        Log.d("EncodingTelemetry", "recordCaptureSkipped: frameId=" + j + ", reason=" + str + ", totalSkipped=" + this.skippedFrames.get());
    }

    public final void recordSessionComplete2(long j, boolean z) {
        long currentTimeMillis = System.currentTimeMillis() - this.startTimeMs;
        long j2 = 0;
        if (this.framesEncoded.get() > 0) {
            j2 = this.encodeTimeNs.get() / this.framesEncoded.get();
        }
        Log.d("EncodingTelemetry", "recordSessionComplete: successful=" + z + ", fileSize=" + j + ", duration=" + currentTimeMillis + "ms, frames=" + this.framesEncoded.get() + ", avgEncodeTime=" + j2 + "");
        SdkEventLogger report = new SdkEventLogger().event("Encoding Session Complete");
        report.put("site_of_error", "EncodingTelemetry::recordSessionComplete()");
        report.put("successful", String.valueOf(z)).put("selected_backend", this.selectedBackend != null ? this.selectedBackend.name() : "unknown").put("fallback_backend", this.fallbackBackend != null ? this.fallbackBackend.name() : "none").put("session_duration_ms", String.valueOf(currentTimeMillis)).put("frame_count", String.valueOf(this.framesEncoded.get())).put("average_encode_time_ms", String.valueOf(j2)).put("total_failures", String.valueOf(this.failureCount.get())).put("total_fallbacks", String.valueOf(this.fallbackCount.get())).put("file_size_bytes", String.valueOf(j)).send(z ? 3 : 1);
    }
}
