package app.framelock

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.ViewGroup
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import kotlin.concurrent.withLock

/**
 * Overlay drawable that advances the timestamp ring on draws, publishes band sets into the
 * matching slot, and paints markers for the bits of the ring index.
 */
internal class FrameOverlayDrawable(
    val config: BandConfig,
    val ring: TimestampWindow?,
    val sampler: BandTracker?,
    val diagnosticsEnabled: () -> Boolean,
) : Drawable() {
    /** Translucent magenta marker paint. */
    val paint = Paint().apply { color = Color.argb(config.alpha, 255, 0, 255) }
    var hostRef: WeakReference<ViewGroup>? = null

    @Volatile var attached = false
    /** Ring index of the current frame; its set bits select the markers drawn. */
    @Volatile var bandMask = 0
    /** Number of draws that painted markers. */
    @Volatile var drawCount = 0
    /** Number of calls to [draw]. */
    @Volatile var frameCount = 0
    /** While set, every pre-draw invalidates this drawable and every draw advances the ring. */
    @Volatile var armed = false
    /** Invoked with the new ring index after an armed draw advanced the ring. */
    @Volatile var onFrameCallback: ((bandMask: Int) -> Unit)? = null
    val attachListener = OverlayAttachListener(this)
    /**
     * Returning true lets the draw proceed. While armed, invalidating on every pre-draw keeps one
     * draw per frame coming.
     */
    val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        if (armed) invalidateSelf()
        true
    }

    /** Removes the listeners and this drawable from the host's overlay, then
     *  drops the host reference.
     */
    fun detach() {
        // If the host was already collected, only the reference is cleared and no overlay is
        // touched.
        hostRef?.get()?.let {
            try {
                it.removeOnAttachStateChangeListener(attachListener)
            } catch (_: Throwable) {
                // Already removed; ignored.
            }
            try {
                it.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            } catch (_: IllegalStateException) {
                // Observer no longer alive; ignored.
            }
            it.overlay.remove(this)
        }
        hostRef = null
    }

    fun attach(host: ViewGroup) {
        attached = true
        // Bounds come from the host size at attach time; draw resizes them when the host size
        // changes.
        setBounds(0, 0, host.width, host.height)
        try {
            // Removing before adding keeps repeated attaches from registering the listener twice.
            host.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            host.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        } catch (_: IllegalStateException) {
            // Observer no longer alive; ignored.
        }
        host.invalidate()
    }

    /** Whether the sampler's source currently sees any WebView. */
    fun hasPendingFrames(): Boolean {
        val current = sampler ?: return false
        // The cast requires the sampler's source to be a WebViewCollector.
        val source = current.source as WebViewCollector
        if (!source.scanned) source.refresh()
        return source.webViews.isNotEmpty()
    }

    override fun draw(canvas: Canvas) {
        frameCount++
        val wasArmed = armed
        // Armed draws always force a fresh scan; otherwise a scan runs only if none has run yet.
        if (wasArmed) sampler?.let { (it.source as WebViewCollector).refresh() }
        val hasPanelTransform = sampler != null && run {
            val source = sampler!!.source as WebViewCollector
            if (!source.scanned) source.refresh()
            source.webViews.isNotEmpty()
        }
        // Nothing armed and no WebView to track.
        if (!wasArmed && !hasPanelTransform) return
        ring?.let { ring ->
            val bandState = if (hasPanelTransform) sampler!!.refresh() else SampleState.CHANGED
            if (wasArmed) {
                // Armed draws always advance the ring.
                val frameIndex = ring.lock.withLock {
                    // The count cycles 1..capacity. With capacity 4 it goes 1, 2, 3, 4, 1 and
                    // never returns to 0.
                    ring.count = ring.count % ring.capacity + 1
                    // Setting wrapped makes the next unarmed draw advance once more.
                    ring.wrapped = true
                    // The timestamp window keeps at most capacity stamps.
                    if (ring.samples.size >= ring.capacity) ring.samples.removeFirst()
                    ring.samples.add(ring.clock())
                    ring.count
                }
                bandMask = frameIndex
                onFrameCallback?.invoke(bandMask)
                if (hasPanelTransform) sampler!!.publish(bandMask, canvas.width, canvas.height)
            } else {
                val changed = bandState == SampleState.CHANGED
                // Otherwise the ring advances after an armed run, on an empty ring,
                // or on a changed scan at least [TimestampWindow.startMs] after the
                // newest stamp; the slot it advances into is cleared.
                val frameIndex = ring.lock.withLock {
                    val newest = ring.samples.peekLast()
                    val advance = ring.wrapped ||
                        ring.count == 0 ||
                        newest == null ||
                        changed && ring.clock() - newest >= ring.startMs
                    if (advance) {
                        ring.count = ring.count % ring.capacity + 1
                        ring.wrapped = false
                        // Clearing the slot means a skipped publish (no bands) leaves null rather
                        // than older content.
                        ring.slots[ring.count - 1] = null
                        if (ring.samples.size >= ring.capacity) {
                            ring.samples.removeFirst()
                        }
                        ring.samples.add(ring.clock())
                    }
                    ring.count
                }
                // Reaching this branch unarmed means hasPanelTransform held, so sampler is
                // non-null.
                if (frameIndex != bandMask) {
                    bandMask = frameIndex
                    sampler!!.publish(frameIndex, canvas.width, canvas.height)
                } else if (bandState == SampleState.UNCHANGED_VERIFIED) {
                    // Same slot and unchanged content: only refresh the slot's capture time.
                    val tracker = sampler!!
                    val buffer = tracker.bandBuffer
                    val now = tracker.clock()
                    buffer.lock.withLock {
                        if (frameIndex in 1..buffer.capacity) {
                            val entry = buffer.slots[frameIndex - 1]
                            if (entry != null) {
                                // The copy keeps the stored bands and changes only the capture
                                // time.
                                buffer.slots[frameIndex - 1] = entry.copy(capturedAtMs = now)
                            }
                        }
                    }
                }
            }
        }
        if (diagnosticsEnabled()) {
            synchronized(FrameLockLog) {
                FrameLockLog.totalDraws++
                if (FrameLockLog.armed) {
                    FrameLockLog.armed = false
                    FrameLockLog.forcedDraws++
                }
                // Logs a summary every 60 counted draws.
                if (FrameLockLog.totalDraws % 60 == 0) {
                    Log.d(
                        LOG_TAG,
                        "DRAWS total=${FrameLockLog.totalDraws} forced=${FrameLockLog.forcedDraws} " +
                            "natural=${FrameLockLog.totalDraws - FrameLockLog.forcedDraws} " +
                            "invalidatesRequested=${FrameLockLog.invalidatesRequested} lastArmed=$wasArmed",
                    )
                }
            }
        }
        // The index stays 0 until the ring first advances, so no markers are drawn before then.
        if (bandMask == 0) return
        val mask = bandMask
        val w = canvas.width
        val h = canvas.height
        // No markers when either side is under four start insets. With inset 8, both sides
        // need at least 32.
        if (w < config.inset * 4 || h < config.inset * 4) return
        (hostRef?.get())?.let {
            if (it.width != bounds.width() || it.height != bounds.height()) {
                setBounds(0, 0, it.width, it.height)
            }
        }
        drawCount++
        // One marker per set bit: bits 0-3 use the start inset, bits 4-7 the end
        // inset; of the low two bits, values 1 and 3 place it right, 2 and 3 bottom.
        for (band in 0 until 8) {
            if ((mask shr band) and 1 != 1) continue
            val inset = if (band >= 4) config.secondaryInset else config.inset
            val corner = band and 3
            val left = if (corner == 1 || corner == 3) w - inset - config.markerWidth else inset
            val top = if (corner == 2 || corner == 3) h - config.inset - config.markerHeight else config.inset
            canvas.drawRect(left.toFloat(), top.toFloat(), (left + config.markerWidth).toFloat(), (top + config.markerHeight).toFloat(), paint)
        }
    }

    /**
     * Alpha and color filter are ignored; the marker alpha comes from config.
     */
    override fun setAlpha(alpha: Int) { }

    override fun setColorFilter(colorFilter: ColorFilter?) { }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
