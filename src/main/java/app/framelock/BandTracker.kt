package app.framelock

import android.graphics.Rect
import capture.BandInfo
import capture.WebViewAgentPush
import capture.WebViewGeometrySample
import capture.toGeometrySamples
import java.util.ArrayDeque

/**
 * Samples WebView geometry from [source] and publishes the accepted band set into
 * the ring slots of [bandBuffer].
 */
internal class BandTracker(
    val source: SampleSource,
    val bandBuffer: TimestampWindow,
    val latestPush: (Int) -> WebViewAgentPush?,
    val tracker: () -> RequestTracker,
    val bandLimit: Int,
) {
    val clock: () -> Long = UptimeClock

    /** Time of the last pass that produced a changed or a verified-unchanged scan. */
    var sampleTime = 0L

    /** Time of the last pass that returned a non-empty scan. */
    @Volatile
    var lastSampleTime = 0L

    /** Band set of the last changed scan; stamped into ring slots by [publish]. */
    var bands: List<BandInfo> = emptyList()

    /** Content hash of the scan last stamped by [publish]. */
    var lastBandHash = Long.MIN_VALUE

    /** Content hash of [bands], waiting for [publish]. */
    var pendingHash = Long.MIN_VALUE

    var sampleState = SampleState.NOT_SAMPLED

    /** Per WebView, the union of all rects kept in [renderedRectsByWebView]. */
    @Volatile var cachedBands: List<WebViewGeometrySample> = emptyList()

    /** Per-id history of rendered rects. A sample equal to the newest entry
     *  refreshes its timestamp; any other sample appends a fresh entry. Entries
     *  older than two seconds are dropped, and ids without entries are removed.
     */
    val renderedRectsByWebView: MutableMap<Int, ArrayDeque<TimedBounds>> = mutableMapOf()

    /**
     * One scan pass: updates the rendered-rect history and [cachedBands], then
     * replaces [bands] only when the content hash differs from [lastBandHash].
     */
    fun refresh(): SampleState {
        // A failing collect counts as sampling nothing. The bands and hashes stay as they were, so
        // publish skips this pass.
        val samples = try {
            source.collect()
        } catch (_: Throwable) {
            sampleState = SampleState.NOT_SAMPLED
            return sampleState
        }
        // An empty scan does not age the history and does not advance lastSampleTime.
        if (samples.isEmpty()) {
            sampleState = SampleState.NOT_SAMPLED
            return sampleState
        }
        val now = clock()
        // Entries stamped before now - 2000 are dropped. With now = 5000, entries stamped 3000 or
        // later survive.
        val oldest = now - 2_000L
        var renderedChanged = false
        for (sample in samples) {
            val history = renderedRectsByWebView.getOrPut(sample.webViewId) { ArrayDeque() }
            val last = history.peekLast()
            // An equal rect only refreshes the stamp, so a still WebView keeps one entry and
            // cachedBands is not rebuilt.
            if (last != null && last.rect == sample.screenRect) last.atMs = now
            else {
                // The rect is copied so the history keeps its own instance rather than the
                // sample's.
                history.addLast(TimedBounds(now, Rect(sample.screenRect)))
                renderedChanged = true
            }
        }
        // Drop entries older than two seconds and ids left without entries.
        val entries = renderedRectsByWebView.entries.iterator()
        while (entries.hasNext()) {
            val history = entries.next().value
            while (true) {
                val first = history.peekFirst()
                if (first == null || first.atMs >= oldest) break
                history.removeFirst()
                renderedChanged = true
            }
            if (history.isEmpty()) {
                entries.remove()
                renderedChanged = true
            }
        }
        if (renderedChanged) {
            val merged = renderedRectsByWebView.mapTo(ArrayList(renderedRectsByWebView.size)) {
                // Each history here holds at least one entry because emptied ids were removed
                // above. The scroll is written as zero.
                val union = Rect(it.value.first().rect); it.value.forEach { e -> union.union(e.rect) }
                WebViewGeometrySample(it.key, union, 0, 0)
            }
            cachedBands = merged
        }
        lastSampleTime = now

        // Content fingerprint of this scan: webview id, layout rect, scroll,
        // stretch anchors, and the latest push's sequence and rect count.
        var hash = 1125899906842597L
        for (s in samples) {
            hash = hash * 31L + s.webViewId
            hash = hash * 31L + s.screenRect.left
            hash = hash * 31L + s.screenRect.top
            hash = hash * 31L + s.screenRect.right
            hash = hash * 31L + s.screenRect.bottom
            hash = hash * 31L + s.scrollX
            hash = hash * 31L + s.scrollY
            val stretchWindow = s.stretchWindow
            // Starts at 1 so a window with no anchors differs from no window (0). Ordinal n sets
            // bit n+1, so ordinals 0 and 2 give 1|2|8 = 11.
            val stretchBits = stretchWindow?.anchors?.fold(1) { bits, anchor ->
                bits or (2 shl anchor.ordinal)
            } ?: 0
            hash = hash * 31L + stretchBits
            val push = latestPush(s.webViewId)
            // Uses -1 when there is no push, so a missing push hashes differently from seq 0.
            hash = hash * 31L + (push?.seq ?: -1)
            hash = hash * 31L + (push?.rects?.size ?: -1)
        }
        // Compared with the published hash, not pendingHash. Until publish runs, a repeat of this
        // content returns CHANGED again and rebuilds bands.
        if (hash == lastBandHash) {
            // Same content as the last published scan: keep [bands] as-is.
            sampleTime = now
            sampleState = SampleState.UNCHANGED_VERIFIED
            return sampleState
        }

        bands = toGeometrySamples(samples, latestPush, now)
        sampleTime = now
        pendingHash = hash
        for (sample in samples) tracker().record(sample.webViewId, sample.scrollX, sample.scrollY)
        sampleState = SampleState.CHANGED
        return sampleState
    }

    /**
     * Stores the current [bands] in the 1-based ring slot [slot] of [bandBuffer]
     * and marks [pendingHash] as published. Does nothing when the last pass
     * sampled nothing or there are no bands.
     */
    fun publish(slot: Int, canvasWidth: Int, canvasHeight: Int) {
        // After a NOT_SAMPLED pass nothing is stored, even though bands still holds an older set.
        if (sampleState == SampleState.NOT_SAMPLED || bands.isEmpty()) return
        val samples = bands
        val capturedAt = sampleTime
        val limit = bandLimit
        val lock = bandBuffer.lock
        lock.lock()
        try {
            // A slot outside 1..capacity stores nothing.
            if (slot in 1..bandBuffer.capacity) {
                bandBuffer.slots[slot - 1] = Entry(
                    bands = samples,
                    capturedAtMs = capturedAt,
                    storedAtMs = capturedAt,
                    limit = limit,
                    canvasWidth = canvasWidth,
                    canvasHeight = canvasHeight,
                )
            }
        } finally {
            lock.unlock()
        }
        // Runs outside the lock, and also when the slot was out of range.
        lastBandHash = pendingHash
    }

}
