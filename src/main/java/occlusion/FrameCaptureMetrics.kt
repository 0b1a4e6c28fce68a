/*
 * Implements CaptureReporter with most record calls left empty and a few forwarded to
 * FrameLockDiagnostics. Those few are capture start, retry count, reset, skip reasons, warnings
 * and errors. Overlay skips are only logged, and only when verbose and debug logging are both on.
 * startTimer hands out a stopwatch that measures wall-clock milliseconds from its creation.
 */
package occlusion

import app.capture.CaptureCapabilityProfile
import app.capture.CaptureMode
import app.capture.CaptureReporter
import app.capture.FrameLockDiagnostics
import app.capture.FrameMetadata
import app.capture.Stopwatch
import com.uxcam.screenaction.log.Verbose

internal class FrameCaptureMetrics : CaptureReporter {

  private val tag = "FrameCapture"

  override fun recordCaptureStart() {
    // A capture start is counted as a privacy fallback in the diagnostics.
    FrameLockDiagnostics.recordPrivacyFallback()
  }

  override fun recordFloatMetric(reason: String, value: Float) {
  }

  override fun recordStringMetric(type: String, details: String) {
  }

  override fun recordEvent(reason: String) {
  }

  override fun recordFrameStats(frames: Int, dropped: Int, rendered: Int) {
  }

  override fun recordSuccess(success: Boolean) {
  }

  override fun recordDuration(durationMs: Long, method: CaptureMode) {
  }

  override fun recordModeSwitch(method: CaptureMode, metadata: FrameMetadata) {
  }

  override fun recordRetryCount(count: Int) {
    // The retry count is passed on unchanged as the capture count.
    FrameLockDiagnostics.recordCapture(count)
  }

  override fun recordSource(profile: CaptureCapabilityProfile) {
  }

  override fun recordTimestamp(timestamp: Long) {
  }

  override fun startTimer(): Stopwatch = ElapsedTimer()

  override fun recordMessage(pipelineName: String) {
  }

  override fun recordSize(width: Int, height: Int) {
  }

  override fun recordCode(code: Int, source: String) {
  }

  override fun reset() {
    // A reset is counted as a fallback.
    FrameLockDiagnostics.recordFallback()
  }

  override fun recordPair(selectedPipeline: String, reason: String) {
  }

  override fun recordTransition(fromMethod: CaptureMode, toMethod: CaptureMode, reason: String) {
  }

  override fun recordRange(min: Long, max: Long) {
  }

  override fun recordOverlaySkipped(reason: String, viewCount: Int) {
    // Both flags must be set, so verbose logging without debug logs nothing here.
    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
      try {
        Verbose.logInternal(
          "$tag overlay skipped: reason=$reason viewCount=$viewCount",
          Verbose.LogLevel.WARNING,
          Verbose.LogTag.DEFAULT,
        )
      } catch (e: Exception) {
        // The exception is printed and not rethrown, so a logging failure does not reach the code
        // that reports the skip.
        e.printStackTrace()
      }
    }
  }

  override fun recordSkipReason(cause: String) {
    // The skip cause goes to the diagnostics backstop log.
    FrameLockDiagnostics.logBackstop(cause)
  }

  override fun recordCaptureFailure(method: CaptureMode, error: Throwable, fatal: Boolean) {
  }

  override fun recordAttempt(attempt: Int) {
  }

  override fun recordLatency(attempt: Int, latencyMs: Long) {
  }

  override fun recordRgb(r: Float, g: Float, b: Float) {
  }

  override fun recordWarning(cause: String) {
    // Warnings and errors both go to the failure channel; errors are told apart only by their
    // prefix.
    FrameLockDiagnostics.recordFailure(cause)
  }

  override fun recordPixelCopyResult(status: Int, count: Int) {
  }

  override fun recordAllocation(count: Int, bytes: Long) {
  }

  override fun recordError(reason: String) {
    // For example, reason "timeout" is recorded as "MARKER_BYPASS_timeout".
    FrameLockDiagnostics.recordFailure("MARKER_BYPASS_$reason")
  }

  private class ElapsedTimer : Stopwatch {
    /**
     * The start time is taken when the timer is built, so timing begins as soon as startTimer
     * returns.
     */
    private val startTime = System.currentTimeMillis()

    override fun stop(): Long {
      // Each call measures from the same start, so stop can be called more than once and returns
      // growing totals.
      return System.currentTimeMillis() - startTime
    }
  }
}
