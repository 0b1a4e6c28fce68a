package app.framelock

import android.graphics.RectF
import android.util.Log
import capture.BandInfo
import capture.PixelCopyCanvasMapping
import capture.WebViewAgentPush

internal const val LOG_TAG = "Acme-FrameLock"

/**
 * Process-wide state. The draw and invalidate counters are changed only inside
 * synchronized(FrameLockLog) blocks in the callers.
 */
internal object FrameLockLog {
    var projectionLogs = 0
    var pushLogs = 0
    // Global draw counters: all draws, draws that followed an invalidate we
    // requested, and how many invalidates were requested.
    var totalDraws = 0
    var forcedDraws = 0
    var invalidatesRequested = 0
    /** Set when an invalidate is requested; the next draw clears it and counts as forced. */
    var armed = false

    fun logProjection(
        id: Int,
        band: BandInfo,
        bandIndex: Int,
        documentRect: RectF,
        translatedRect: RectF,
        projectedRect: RectF,
        clippedRect: RectF?,
        stretched: Boolean,
    ) {
        // dpr = k / vs, only when vs is positive and k is known.
        val scaleFactor = band.scaleFactor
        // Without a positive visualScale or a known scaleFactor, dpr logs as "-" and no division
        // happens. For example, k=3 and vs=1.5 give dpr=2.
        val dpr = if ((band.visualScale ?: 0f) > 0f && scaleFactor != null) {
            scaleFactor / band.visualScale!!
        } else {
            null
        }
        Log.d(
            LOG_TAG,
            "PROJECTION id=$id wv=${band.webViewId} i=$bandIndex seq=${band.seq ?: "-"} " +
                "k=${band.scaleFactor ?: "-"} vs=${band.visualScale ?: "-"} dpr=${dpr ?: "-"} " +
                "bounds=${band.screenRect} scroll=(${band.scrollX},${band.scrollY}) " +
                "window=${band.stretchWindow?.anchors ?: "-"} " +
                "doc=${documentRect.toShortString()} " +
                "translated=${translatedRect.toShortString()} " +
                "projected=${projectedRect.toShortString()} " +
                "clipped=${clippedRect?.toShortString() ?: "-"} " +
                "stretched=$stretched",
        )
    }

    fun logPush(push: WebViewAgentPush) {
        Log.d(
            LOG_TAG,
            "PUSH wv=${push.webViewId} seq=${push.seq} rects=${push.rects.size} k=${push.k} " +
                "vs=${push.geometry.scale} vt=${push.geometry.offsetTop} vl=${push.geometry.offsetLeft} " +
                "first=${push.rects.firstOrNull()?.toShortString() ?: "-"} " +
                "agentScroll=(${push.agentScrollXDevicePx},${push.agentScrollYDevicePx})",
        )
    }

    fun logCanvas(
        id: Int?,
        webViewId: Int,
        bandIndex: Int,
        captureMethod: String,
        screenRect: RectF,
        canvasRect: RectF,
        mapping: PixelCopyCanvasMapping?,
    ) {
        // A null mapping logs as "map=-".
        val map = mapping?.let {
            "map=(sx=${it.scaleX},sy=${it.scaleY},ox=${it.offsetX},oy=${it.offsetY}," +
                "cw=${it.canvasWidth},ch=${it.canvasHeight})"
        } ?: "map=-"
        Log.d(
            LOG_TAG,
            "CANVAS id=${id ?: "-"} wv=$webViewId i=$bandIndex method=$captureMethod " +
                "screen=${screenRect.toShortString()} final=${canvasRect.toShortString()} " +
                "$map",
        )
    }

    fun logBands(bands: List<BandInfo>?, source: String, previousLayoutRects: (Int) -> Int) {
        // Null and empty lists both log a single count=0 line.
        if (bands.isNullOrEmpty()) {
            Log.d(LOG_TAG, "BANDS source=$source count=0")
            return
        }
        // Logs one line per band and calls previousLayoutRects once per band.
        bands.forEach { band ->
            Log.d(
                LOG_TAG,
                "BANDS source=$source wv=${band.webViewId} " +
                    "bounds=${band.screenRect} scroll=(${band.scrollX},${band.scrollY}) " +
                    "latched=${band.rects != null} rects=${band.rects?.size ?: 0} " +
                    "prevRects=${previousLayoutRects(band.webViewId)}",
            )
        }
    }
}
