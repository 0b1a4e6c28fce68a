package app.draw

import android.graphics.Rect
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Thread-safe gate that tracks the active capture, in-flight work and the
 * draw, skip and cancel flags.
 *
 * ## Synchronization strategy
 *
 * **Lock-based** (synchronized blocks on `lock`): [tryAcquire], [unlock],
 * [takeTicket], [beginCapture], [freezeAndSnapshot], [endCapture], [unfreeze],
 * [validateCapture], [revertCapture], [cancelCapture], [isStale] and [keepCapture].
 * These mutable variables must be consistent as a group on every path, so a lock
 * is the right tool.
 *
 * **Lock-free**: simple scalars kept in `volatile` fields (`beginDraw`, `cancel`,
 * `isCancelled`, etc.).
 */
class DrawGate {

    /** Threshold of skipped captures before [registerSkip] grants a single restart. */
    private val skipLimit: Int = 3

    /** Minimum interval between accepted timestamps (1 s). */
    private val throttleNanos: Long = 1_000_000_000L

    @Volatile private var drawInProgress = false
    @Volatile private var skipNext = false
    @Volatile private var cancelled = false
    @Volatile private var suspended = false
    @Volatile private var _lastDecision: Boolean? = null
    @Volatile private var lastTimestamp: Long = 0L
    private var tokenCounter: Long = 0L
    private var activeCapture: CaptureSlot? = null
    private var inFlight = false
    private var frozen = false
    @Volatile private var generation: Long = 0L
    private val skipCount = AtomicInteger(0)
    private val restartClaimed = AtomicBoolean(false)
    private val lock = Any()

    // ── Throttle ────────────────────────────────────────────────────────

    fun acceptTimestamp(timestampNanos: Long): Boolean {
        // The first call after a reset is always accepted. The window is measured from the last
        // accepted stamp, not the last one seen: with last=5.0 s, a stamp at 5.4 s is rejected and
        // 6.0 s is accepted.
        if (lastTimestamp != 0L && timestampNanos - lastTimestamp < throttleNanos) return false
        lastTimestamp = timestampNanos
        return true
    }

    fun resetTimestamp() {
        lastTimestamp = 0L
    }

    fun tryAcquire(): Boolean {
        synchronized(lock) {
            // Freezing blocks acquisition even when no work is in flight.
            if (inFlight || frozen) return false
            inFlight = true
            return true
        }
    }

    fun unlock() {
        synchronized(lock) { inFlight = false }
    }

    // ── Gesture snapshot ────────────────────────────────────────────────

    /**
     * Returns a [CaptureTicket] with the active capture's token and kept rects
     * and counts the attempt. Returns null if no active capture exists, the
     * capture is torn or the gate is cancelled.
     *
     * If no rects have been kept yet, the capture is marked torn and null is returned.
     */
    fun takeTicket(): CaptureTicket? {
        synchronized(lock) {
            val capture = this.activeCapture ?: return null
            if (capture.tornByDraw || cancelled) return null
            // A ticket requested before keepCapture has stored rects tears the capture for good.
            val rects = capture.rects ?: run {
                capture.tornByDraw = true
                return null
            }
            capture.attemptCount++
            return CaptureTicket(capture.token, rects)
        }
    }

    // ── Capture lifecycle ────────────────────────────────────────

    /**
     * Opens a new capture slot for the current draw generation and returns its
     * [CaptureToken]. Operations that take a token only act on the slot that
     * issued it, so interleaved captures cannot corrupt each other's state.
     */
    fun beginCapture(): CaptureToken {
        synchronized(lock) {
            // The pre-increment makes the first token 1. Replacing the slot evicts any older
            // capture, so calls made with the old token become no-ops.
            val token = CaptureToken(++tokenCounter)
            activeCapture = CaptureSlot(token = token, startGeneration = generation)
            return token
        }
    }

    /** Blocks [tryAcquire] until [unfreeze] is called. */
    fun freezeAndSnapshot() = synchronized(lock) { frozen = true }

    // ── Draw lifecycle ─────────────────────────────────────────────────

    /**
     * Closes the capture window, regardless of whether a result was collected.
     * Clears [activeCapture] only if its token matches [token].
     */
    fun endCapture(token: CaptureToken) = synchronized(lock) {
        // The token check stops an older capture's end from clearing a newer one.
        if (activeCapture?.token == token) {
            activeCapture = null
        }
    }

    fun unfreeze() = synchronized(lock) { frozen = false }

    /**
     * Validates the completed capture and atomically transitions it to closed.
     * Returns true only when all of these hold:
     *  - The capture is not torn and the gate is not cancelled.
     *  - No ticket taken by [takeTicket] is still outstanding.
     *  - The caller did not flag the capture as cancelled.
     *  - The kept rect list equals [rects].
     * Clears [activeCapture] only if its token matches [token].
     */
    fun validateCapture(
        token: CaptureToken,
        rects: List<Rect>,
        cancelled: Boolean,
    ): Boolean {
        synchronized(lock) {
            val capture = activeCapture
            if (capture == null || capture.token != token) return false
            activeCapture = null
            // attemptCount is zero only when every takeTicket has been undone by revertCapture.
            // The slot is cleared before the result is computed, so a failed validation still
            // closes it.
            return !capture.tornByDraw && capture.attemptCount == 0 && !this.cancelled
                && !cancelled && capture.rects == rects
        }
    }

    // ── Skip / restart ──────────────────────────────────────────────────

    fun registerSkip(): Boolean =
        skipCount.incrementAndGet() >= skipLimit && restartClaimed.compareAndSet(false, true)

    /**
     * This re-arms the single restart that registerSkip can grant.
     */
    fun resetSkip() {
        skipCount.set(0)
        restartClaimed.set(false)
    }

    // ── Reset / cleanup ─────────────────────────────────────────────────

    fun reset() {
        _lastDecision = null
        lastTimestamp = 0L
        resetSkip()
        // The capture slot is torn but kept. The draw, skip and cancelled flags are not touched
        // here.
        cancelCapture()
    }

    // ── Draw flags ──────────────────────────────────────────────────────────────

    fun beginDraw() {
        drawInProgress = true
        // Bumping generation makes any capture opened earlier read as torn by draw in keepCapture.
        generation++
        skipNext = false
    }

    /**
     * Sets the cancelled flag, drops a `false` last decision and marks the
     * active capture torn.
     */
    fun cancel() {
        cancelled = true
        // Only a false decision is dropped; true and null are kept.
        if (_lastDecision == false) _lastDecision = null
        // The flag is set before taking the lock, so isStale may already report cancelled before
        // the capture is torn.
        synchronized(lock) { activeCapture?.tornByDraw = true }
    }

    // ── Conditional state transitions ───────────────────────────────────────────

    /**
     * Undoes one [takeTicket] attempt on the capture and, if [cancelCapture] is
     * set, marks the capture torn.
     *
     * Does nothing if [token] does not match the active capture.
     */
    fun revertCapture(token: CaptureToken, cancelCapture: Boolean) {
        synchronized(lock) {
            val capture = activeCapture
            if (capture == null || capture.token != token) return
            // This pairs with the increment in takeTicket.
            capture.attemptCount--
            if (cancelCapture) capture.tornByDraw = true
        }
    }

    /**
     * Clears the draw, skip and cancelled flags.
     */
    fun resetFlags() {
        drawInProgress = false
        skipNext = false
        cancelled = false
    }

    fun cancelCapture() = synchronized(lock) {
        activeCapture?.tornByDraw = true
    }

    val isSuspended: Boolean get() = suspended

    // ── Visibility ──────────────────────────────────────────────────────────

    val isDrawInProgress: Boolean get() = drawInProgress

    val isSkipNext: Boolean get() = skipNext

    fun setSkipNext(value: Boolean) { skipNext = value }

    fun setLastDecision(value: Boolean?) { _lastDecision = value }

    val lastDecision: Boolean? get() = _lastDecision

    val isCancelled: Boolean get() = cancelled

    /**
     * Returns true when [token] is no longer the same as the active capture
     * (i.e. it was evicted), when the active capture is torn or when the gate
     * is cancelled.
     */
    fun isStale(token: CaptureToken): Boolean = synchronized(lock) {
        val capture = activeCapture
        // A token mismatch covers both an evicted capture and one already ended or validated.
        capture == null || capture.token != token || capture.tornByDraw || cancelled
    }

    /** Clears the draw flags and marks the gate suspended. */
    fun suspend() {
        resetFlags()
        suspended = true
    }

    /** Clears the suspended mark and the draw flags. */
    fun resume() {
        suspended = false
        resetFlags()
    }

    /**
     * Stores a copy of [rects] in the capture for [token] and returns a
     * [KeepResult] telling whether it can be kept. If a draw began after the
     * capture was opened, the capture is marked torn. Matching is by token, so
     * an interleaved earlier capture can never have its result written into the
     * wrong slot.
     */
    fun keepCapture(token: CaptureToken, rects: List<Rect>): KeepResult {
        synchronized(lock) {
            val capture = activeCapture
            if (capture == null || capture.token != token) return KeepResult.UNKEEPABLE
            // beginDraw bumps generation, so a mismatch means a draw started after this capture
            // opened. That case yields TORN_BY_DRAW rather than UNKEEPABLE.
            val postedDuringGenericWork = generation != capture.startGeneration
            if (postedDuringGenericWork) capture.tornByDraw = true
            // The rects are copied so later changes by the caller cannot alter what
            // validateCapture compares against.
            capture.rects = rects.map { Rect(it) }
            return when {
                cancelled -> KeepResult.UNKEEPABLE
                // Tearing from any other source (cancel, cancelCapture, or a ticket taken before
                // rects were kept) cannot be kept. The cancelled check comes first, so it wins
                // over both torn outcomes.
                capture.tornByDraw && !postedDuringGenericWork -> KeepResult.UNKEEPABLE
                capture.tornByDraw -> KeepResult.TORN_BY_DRAW
                else -> KeepResult.ARMED
            }
        }
    }
}
