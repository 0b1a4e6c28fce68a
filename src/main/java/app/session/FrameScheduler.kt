/*
 * Runs a coroutine capture loop that fetches frames, encodes them and records the last
 * presentation time and the last encodable frame. start launches runFrameCaptureLoop at most once.
 * releasePending and drainAt cancel and join that loop, and drainAt also encodes one bitmap-less
 * trailing freeze frame up to a stop anchor. captureAndEncode first flushes any deferred packet,
 * and otherwise fetches a frame, may insert a one-time leading freeze frame, encodes the frame and
 * publishes it. The retained frame in pendingFrame owns a bitmap, which is recycled through its
 * original pool whenever it is replaced or cleared.
 */
package app.session

import android.graphics.Bitmap
import app.capture.recycleBitmap
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class FrameScheduler(
    private val frameSource: FrameFetcher,
    private val encoder: RecorderListener,
    private val frameRate: Int,
    private val freezeGapNs: Long,
    internal val cadenceBoost: SampleTiming,
) {
    private val scope: CoroutineScope
    internal val frameIntervalNs: Long
    internal val captureStartClock = ElapsedRealtimeNanos
    /**
     * The flag is set by the first frame that has a bitmap and confirmed occlusion, even when the
     * gap test that follows fails, so a leading freeze frame is tried only once.
     */
    private val boostArmed = AtomicBoolean(false)
    internal val captureInFlight = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    /**
     * -1 means nothing has been published yet. publishFrame stores captureTimeRelativeMs * 1000
     * here, so 1500 ms is stored as 1_500_000.
     */
    private val lastPtsNs = AtomicLong(-1L)
    /**
     * Holds the last encodable frame, which is the content for the trailing freeze fill.
     */
    private val pendingFrame = AtomicReference<RetainedFrame?>(null)
    private val trailingFillRan = AtomicBoolean(false)
    /**
     * A packet placed here is encoded by the next captureAndEncode in place of a new fetch.
     */
    internal val pendingCapture = AtomicReference<FramePacket?>(null)
    private var pendingFlow: Job? = null

    init {
        require(frameRate > 0) { "Frame rate must be positive" }
        scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        // At 30 fps this gives 33_333_333 ns. coerceAtLeast keeps the interval at 1 when the rate
        // is so high that the division yields 0.
        frameIntervalNs = (1_000_000_000L / frameRate.toLong()).coerceAtLeast(1L)
    }

    internal suspend fun captureAndEncode() {
        try {
            // getAndSet clears the slot, so a deferred packet is encoded only once. It also skips
            // the freeze-frame check, and it is published with no original pool.
            val deferredFrame = pendingCapture.getAndSet(null)
            if (deferredFrame != null) {
                encoder.encodeFrame(deferredFrame)
                publishFrame(ScheduledFrame(deferredFrame, null))
                return
            }
            val raw = if (stopped.get()) {
                BlackFrameFactory.createBlackFrame(frameSource.bitmapProducer.screenContextProvider.currentOrDefaultScreen())
            } else {
                frameSource.nextFrame()
            } ?: return
            val pk = if (isEncodableFrame(raw)) {
                // The encoder gets a copy whose returnToPool does nothing, while the real pool
                // stays in ScheduledFrame so the scheduler can recycle the bitmap later.
                ScheduledFrame(raw.copy(returnToPool = noOpPool), raw.returnToPool)
            } else ScheduledFrame(raw, null)
            try {
                // one-shot: on the first occlusion-confirmed frame, encode a freeze frame anchored at freezeGapNs
                // when the frame lies more than one frame interval after it
                if (freezeGapNs > 0 && !stopped.get()) {
                    val confirmed = pk.packet
                    if (confirmed.bitmap != null && confirmed.occlusionConfirmed &&
                        boostArmed.compareAndSet(false, true) &&
                        confirmed.monotonicCaptureNs - freezeGapNs > frameIntervalNs) {
                        // For example, with freezeGapNs at 1_000_000_000, an interval of
                        // 33_333_333 and a frame at 1_050_000_000, the 50 ms gap is larger than
                        // the interval, so a freeze frame is encoded at 1_000_000_000.
                        val anchored = confirmed.copy(
                            monotonicCaptureNs = freezeGapNs, captureTimeRelativeMs = 0L,
                            frameId = FramePacket.nextCaptureId.incrementAndGet(), bitmap = null,
                            captureMethod = "FreezeFrame", returnToPool = FramePacket.defaultPool,
                            state = CaptureState.READY_FOR_ENCODING
                        )
                        encoder.encodeFrame(anchored)
                        lastPtsNs.set(0L)
                    }
                }
            } catch (e: Exception) { recycleIfEncodable(pk); throw e }
            // A frame is published only after its encode succeeds.
            try { encoder.encodeFrame(pk.packet); publishFrame(pk) } catch (e: Exception) { recycleIfEncodable(pk); throw e }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelAndJoin in collectFlow can stop the loop.
            // Other errors are reported and end in a normal return.
            throw e
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Error in frame capture/encode cycle: ${e.message}",
                        Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT
                    )
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
            }
            val report = SdkEventLogger().event("FrameScheduler::captureAndEncodeFrame()")
            report.put("reason", e.message)
            report.send(1)
        }
    }

    private fun isEncodableFrame(frame: FramePacket): Boolean =
        frame.bitmap != null &&
            frame.captureMethod != "BlackFrame" &&
            frame.captureMethod != "FreezeFrame" &&
            frame.occlusionConfirmed

    private fun recycleIfEncodable(pk: ScheduledFrame) {
        if (isEncodableFrame(pk.packet))
            pk.packet.bitmap?.let { it.recycleBitmap(pk.originalReturnToPool) }
    }

    /**
     * Stops the loop and frees the retained bitmap without a trailing fill.
     */
    suspend fun releasePending() {
        val inFlight = pendingFlow
        pendingFlow = null
        // The flag is cleared before the join so that start can launch the loop again.
        captureInFlight.set(false)
        inFlight?.let { collectFlow(it) }
        pendingFrame.getAndSet(null)?.let { it.packet.bitmap?.let { b -> b.recycleBitmap(it.originalReturnToPool) } }
    }

    private suspend fun collectFlow(job: Job) { try { job.cancelAndJoin() } catch (e: Exception) {} }

    fun start() {
        // compareAndSet makes sure a second call does not launch a second loop while one is
        // running.
        runBlocking(Dispatchers.Default) {
            if (captureInFlight.compareAndSet(false, true)) {
                pendingFlow = scope.launch { runFrameCaptureLoop() }
            }
        }
    }

    suspend fun drainAt(anchorNs: Long) {
        val inFlight = pendingFlow
        pendingFlow = null
        captureInFlight.set(false)
        inFlight?.let { collectFlow(it) }
        // finally makes sure the retained bitmap is recycled even if the fill throws.
        try { emitTrailingFreezeFill(anchorNs) } finally {
            pendingFrame.getAndSet(null)?.let { it.packet.bitmap?.let { b -> b.recycleBitmap(it.originalReturnToPool) } }
        }
    }

    private fun emitTrailingFreezeFill(anchorNs: Long) {
        // The trailing fill runs at most once per scheduler. Later calls to drainAt only recycle.
        if (!trailingFillRan.compareAndSet(false, true)) return
        if (anchorNs <= 0L) return
        val fill0 = lastPtsNs.get().takeIf { it >= 0L } ?: return
        val fill1 = anchorNs
        val filler = pendingFrame.get()?.packet ?: return
        // An anchor that is not later than the last published time is logged and skipped. For
        // example, a last value of 2_000_000 and an anchor of 1_900_000 produce the warning.
        if (fill1 - fill0 <= 0L) {
            val map = HashMap<String, String>()
            val message = "[ #event# ]".replace("#event#", "Trailing Freeze Fill Race")
            map["site_of_error"] = "FrameScheduler::emitTrailingFreezeFill()"
            map["last_pts_us"] = fill0.toString()
            map["stop_anchor_pts_us"] = fill1.toString()
            UxLogger.logWarning(message, map)
            return
        }
        // For example, an anchor of 5_000_000 gives anchorMs 5000. A filler at 4200 ms with
        // monotonicCaptureNs 10_000_000_000 then moves to 10_800_000_000.
        val anchorMs = fill1 / 1000L
        val gapFill = filler.copy(
            monotonicCaptureNs = filler.monotonicCaptureNs + (anchorMs - filler.captureTimeRelativeMs) * 1_000_000L,
            captureTimeRelativeMs = anchorMs,
            frameId = FramePacket.nextCaptureId.incrementAndGet(), bitmap = null,
            captureMethod = "FreezeFrame", returnToPool = FramePacket.defaultPool,
            state = CaptureState.READY_FOR_ENCODING
        )
        try {
            encoder.encodeFrame(gapFill)
            lastPtsNs.set(anchorMs * 1000L)
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Trailing boundary frame failed to encode: ${e.message}",
                        Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT
                    )
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
            }
        }
    }

    private fun publishFrame(pk: ScheduledFrame) {
        val frame = pk.packet
        val framePtsNs = frame.captureTimeRelativeMs * 1_000L
        lastPtsNs.set(framePtsNs)
        if (isEncodableFrame(frame)) {
            val boost = cadenceBoost
            val contextId = frame.screenContext.contextId
            val now = captureStartClock()
            if (boost.enabled) {
                val previousContextId = boost.lastContextId
                boost.lastContextId = contextId
                // a change of screen context starts a new boost window
                if (previousContextId != Long.MIN_VALUE && previousContextId != contextId) {
                    boost.boostUntilNs = now + boost.boostDurationNs
                }
            }
            val retain = RetainedFrame(frame, pk.originalReturnToPool)
            // The bitmap of the frame being replaced is recycled with that frame's own original
            // pool.
            pendingFrame.getAndSet(retain)?.let { it.packet.bitmap?.let { b -> b.recycleBitmap(it.originalReturnToPool) } }
        } else if (frame.captureMethod == "BlackFrame") {
            pendingFrame.getAndSet(null)?.let { it.packet.bitmap?.let { b -> b.recycleBitmap(it.originalReturnToPool) } }
        }
    }

    companion object {
        val noOpPool: (Bitmap) -> Unit = BitmapNoOp
    }
}
