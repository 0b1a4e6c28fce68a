package app.capture

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.framelock.BandConfig
import app.framelock.BandDetector
import app.framelock.BandTracker
import app.framelock.FrameOverlayDrawable
import app.framelock.LayoutCache
import app.framelock.RequestTracker
import app.framelock.TimestampWindow
import app.framelock.UptimeClock
import app.framelock.WebViewCollector
import app.privacy.WebViewSnapshotCache
import capture.BandInfo
import capture.WebViewGeometrySample
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.withLock

/**
 * The WebView frame lock. Each captured decor view carries a [FrameOverlayDrawable] that paints
 * the ring index of [manager] as corner markers and publishes the WebView bands sampled for that
 * index into the ring slot; [resolveFrame] reads the markers back from a captured bitmap with
 * [scanner] and hands the capture the bands that were on screen when the frame was drawn.
 * A WebView whose document changed waits for fresh pixels ([requestFrame]); meanwhile its last
 * band is kept as handover ghost material.
 */
internal class FrameSyncManager(
    private val scanner: BandDetector,
    private val manager: TimestampWindow,
    private val stateTracker: WebViewSnapshotCache?,
    private val metricsCollector: CaptureReporter,
    /** Whether any occlusion content is present (or can't be ruled out). */
    private val renderCheck: () -> Boolean,
    private val timerProvider: () -> LayoutCache,
    private val tracker: () -> RequestTracker,
    private val diagnosticsEnabled: () -> Boolean,
    private val config: BandConfig = BandConfig(),
    private val clock: () -> Long = UptimeClock,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The overlay of each decor view, touched on the main thread; read elsewhere under its lock. */
    private val overlays: MutableMap<ViewGroup, FrameOverlayDrawable> =
        Collections.synchronizedMap(WeakHashMap())

    /** WebViews waiting for pixels of their new content: id to the time the frame was requested. */
    private val awaitingPixels = ConcurrentHashMap<Int, Long>()

    /** The last band of each WebView waiting for pixels, drawn in its place meanwhile. */
    private val ghosts = ConcurrentHashMap<Int, BandInfo>()

    /** Adds the marker overlay to [decorView] once; it starts drawing when the view is attached. */
    fun attachOverlay(decorView: ViewGroup) {
        if (overlays.containsKey(decorView)) return
        val sampler = BandTracker(
            source = WebViewCollector(decorView),
            bandBuffer = manager,
            latestPush = { id -> timerProvider().resolveLayout(id, clock()) },
            tracker = tracker,
            bandLimit = BAND_LIMIT,
        )
        val overlay = FrameOverlayDrawable(config, manager, sampler, diagnosticsEnabled)
        overlay.hostRef = WeakReference(decorView)
        decorView.overlay.add(overlay)
        decorView.addOnAttachStateChangeListener(overlay.attachListener)
        if (decorView.isAttachedToWindow) overlay.attach(decorView)
        overlays[decorView] = overlay
    }

    /** Whether an overlay is armed, advancing the ring on every frame. */
    fun hasArmedOverlay(): Boolean = synchronized(overlays) { overlays.values.any { it.armed } }

    /**
     * Whether frames of [view]'s window can be locked: nothing to occlude, or the window's overlay
     * has drawn and its WebViews (if any) have a ring index painted.
     */
    fun isOccluded(view: View?): Boolean {
        if (!renderCheck()) return true
        val decor = view?.rootView as? ViewGroup ?: return false
        val overlay = overlays[decor] ?: return false
        return overlay.frameCount > 0 && (overlay.bandMask != 0 || overlay.sampler?.cachedBands.isNullOrEmpty())
    }

    /**
     * Drops the frame requests and ghosts and asks every overlay for a fresh draw (a new session
     * starts); returns the number of overlays.
     */
    fun snapshotCounts(): Int {
        awaitingPixels.clear()
        ghosts.clear()
        val hosts = synchronized(overlays) { overlays.keys.toList() }
        hosts.forEach { it.postInvalidate() }
        return hosts.size
    }

    /**
     * WebView [webViewId] shows new content: its pixels are awaited, its last band is kept as a
     * ghost, and the overlays are armed so every frame gets its own ring index until then.
     */
    fun requestFrame(webViewId: Int) {
        val now = clock()
        latestBand(webViewId)?.let { ghosts[webViewId] = it }
        awaitingPixels[webViewId] = now
        arm(true)
    }

    /** Drops what was kept for [webViewId]'s previous document and waits for the new one's pixels. */
    fun clearDocument(webViewId: Int) {
        ghosts.remove(webViewId)
        manager.lock.withLock {
            for (i in manager.slots.indices) {
                val entry = manager.slots[i] ?: continue
                if (entry.bands.any { it.webViewId == webViewId }) {
                    manager.slots[i] = entry.copy(bands = entry.bands.filter { it.webViewId != webViewId })
                }
            }
        }
        awaitingPixels[webViewId] = clock()
        arm(true)
    }

    /** The current frame of [webViewId] needs no handover any more. */
    fun clearFrame(webViewId: Int) {
        awaitingPixels.remove(webViewId)
        ghosts.remove(webViewId)
        if (awaitingPixels.isEmpty()) arm(false)
    }

    /** Whether pixels are still awaited for [webViewId] at [nowMs]. */
    fun isAwaitingPixels(webViewId: Int, nowMs: Long): Boolean {
        val requestedAt = awaitingPixels[webViewId] ?: return false
        if (nowMs - requestedAt <= HANDOVER_MS) return true
        // Waited long enough: the handover ends whether or not fresh pixels arrived.
        clearFrame(webViewId)
        return false
    }

    /** The ghost band drawn for [webViewId] while its pixels are awaited, or null. */
    fun takeReadyBands(webViewId: Int, nowMs: Long): BandInfo? =
        if (isAwaitingPixels(webViewId, nowMs)) ghosts[webViewId] else null

    /** Whether a WebView was seen on screen within the last [RECENT_MS]. */
    fun hasRecentCapture(nowMs: Long): Boolean =
        stateTracker?.hasLiveEntries() == true ||
            samplers().any { it.lastSampleTime > 0 && nowMs - it.lastSampleTime <= RECENT_MS }

    /** The WebView geometry of the windows sampled within the last [RECENT_MS]. */
    fun recentGeometry(nowMs: Long): List<WebViewGeometrySample> =
        samplers().filter { nowMs - it.lastSampleTime <= RECENT_MS }.flatMap { it.cachedBands }

    /**
     * Reads the ring index painted into [bitmap] (drawn on a [canvasWidth] x [canvasHeight]
     * window) and returns the bands published for it, or null when no marker is found.
     * WebViews whose fresh bands were drawn after their frame request stop waiting for pixels.
     */
    fun resolveFrame(bitmap: Bitmap, canvasWidth: Int, canvasHeight: Int, pixelsReadyAtMs: Long): ResolvedFrame? {
        val index = scanner.detectBands(bitmap, canvasWidth, canvasHeight)
        if (index == 0) {
            metricsCollector.recordSkipReason("no_frame_marker")
            return null
        }
        val (entry, period) = manager.lock.withLock {
            val stamps = manager.samples.toList()
            val period = if (stamps.size > 1) (stamps.last() - stamps.first()) / (stamps.size - 1) else 0L
            (if (index <= manager.capacity) manager.slots[index - 1] else null) to period
        }
        entry?.bands?.forEach { band ->
            val requestedAt = awaitingPixels[band.webViewId]
            if (requestedAt != null && band.capturedAtMs >= requestedAt) clearFrame(band.webViewId)
        }
        metricsCollector.recordCode(index, "frame_marker")
        return ResolvedFrame(
            frameId = index,
            snapshot = null,
            webViewBands = entry?.bands,
            webViewBandsCapturedAtMs = entry?.capturedAtMs,
            webViewBandsStoredAtMs = entry?.storedAtMs,
            maxBandAgeMs = MAX_BAND_AGE_MS,
            ringPeriodEstimateMs = period,
            pixelsReadyAtMs = pixelsReadyAtMs,
        )
    }

    /** Forgets the bands of every ring slot and the ghosts (a new screen starts). */
    fun clearBands() {
        manager.lock.withLock { manager.slots.fill(null) }
        ghosts.clear()
    }

    /** Removes the overlays of decor views that left their window. Main thread. */
    fun releaseDetachedOverlays() {
        val detached = synchronized(overlays) { overlays.filterKeys { !it.isAttachedToWindow } }
        detached.forEach { (host, overlay) ->
            overlay.detach()
            overlays.remove(host)
        }
    }

    /** Removes every overlay and forgets all frame requests. */
    fun reset() {
        val all = synchronized(overlays) { overlays.values.toList().also { overlays.clear() } }
        awaitingPixels.clear()
        ghosts.clear()
        runOnMain { all.forEach { it.detach() } }
    }

    private fun samplers(): List<BandTracker> =
        synchronized(overlays) { overlays.values.mapNotNull { it.sampler } }

    /** The newest band of [webViewId] in the ring. */
    private fun latestBand(webViewId: Int): BandInfo? = manager.lock.withLock {
        val index = manager.count
        if (index == 0) null else manager.slots[index - 1]?.bands?.firstOrNull { it.webViewId == webViewId }
    }

    private fun arm(armed: Boolean) {
        val all = synchronized(overlays) { overlays.entries.map { it.key to it.value } }
        all.forEach { (host, overlay) ->
            overlay.armed = armed
            if (armed && FeatureFlags.isEnabled("marker_invalidate_on_arm")) host.postInvalidate()
        }
    }

    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    private companion object {
        /** Bands kept per ring slot. */
        const val BAND_LIMIT = 16
        /** Longest wait for a WebView's fresh pixels. */
        const val HANDOVER_MS = 1_000L
        const val RECENT_MS = 1_000L
        const val MAX_BAND_AGE_MS = 2_000L
    }
}
