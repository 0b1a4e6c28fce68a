/*
 * Takes a PixelCopy screenshot of a window and pairs it with occlusion data for the WebViews
 * inside it, and can draw single captured surfaces onto an overlay canvas. capturePreview first
 * suspends in awaitPreDraw until the window is about to draw, then posts copy attempts to the
 * handler. Each successful copy is finished on the main dispatcher: it gathers WebView rects,
 * falling back to a cache when needed, adds the scroll-container ancestry for each rect, and may
 * apply compensation. Failed attempts are retried with a linear delay. The WebView cache fields
 * carry state from one capture to the next and are read and written only inside the main-thread
 * post-processing.
 */
package capture2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.PixelCopy
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import capture.ComposeGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import overlay.OverlayLayer
import viewtree.ViewTreeWalker
import app.capture.CaptureRequest
import app.capture.OcclusionSnapshot
import app.capture.PixelCopier
import app.capture.PixelCopyPolicy
import app.capture.PixelCopySource
import app.capture.CaptureResult as SurfaceCaptureResult
import kotlin.coroutines.resume

/**
 * Captures windows with PixelCopy and draws captured surfaces onto an overlay canvas.
 */
internal class OverlayCaptureRenderer2(
    private val handler: Handler = Handler(Looper.getMainLooper()),
    pixelCopier: PixelCopier? = null,
    private val compensationConfig: CompensationConfig = CompensationConfig(enabled = false)
) {

    /**
     * Anti-aliasing also filters the bitmap when drawSurface scales it into the destination rect.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Default PixelCopier if not provided
    private val defaultPixelCopier by lazy { pixelCopier ?: PixelCopier(handler) }

    /**
     * Last non-empty WebView scan result, reused when a later scan times out or comes back empty.
     */
    private var cachedWebViewRects: List<ComposeGroup>? = null

    /**
     * Ids of the cached rects, kept so validateCache can compare sets without mapping the list
     * again.
     */
    private var cachedWebViewIds: Set<Int>? = null

    /**
     * Captures [window] using PixelCopy once its next frame is about to draw.
     * Failed copies are retried until [maxAttempts] attempts have been made.
     */
    suspend fun capturePreview(
        window: Window,
        measurement: FrameMeasurement,
        request: CaptureRequest,
        maxAttempts: Int
    ): PixelCopyCapturePayload {
        // Waiting for pre-draw first makes the copy see a frame that has just been laid out, not a
        // stale buffer.
        awaitPreDraw(window)
        return suspendCancellableCoroutine<PixelCopyCapturePayload> { cont ->
            var attempts = 0

            // Recursive retry lambda
            lateinit var attemptCapture: () -> Unit

            attemptCapture = attempt@{
                // The count goes up before any check, so maxAttempts of 1 or less still allows
                // exactly one attempt.
                attempts++
                val root = rootViewOf(window)
                // A decor view not yet laid out has no size, and createBitmap would throw inside
                // handler.post; it counts as a failed attempt.
                if (root.width <= 0 || root.height <= 0) {
                    if (attempts < maxAttempts) {
                        // The delay grows linearly: 50 ms after the first attempt, 100 ms after
                        // the second, and so on.
                        handler.postDelayed({ attemptCapture() }, attempts * 50L)
                    } else if (cont.isActive) {
                        val error = CaptureException2("PixelCopy failed after $attempts attempts: window has no size")
                        cont.resume(PixelCopyCapturePayload(CaptureResult.Failure(error, 0, attempts), null))
                    }
                    return@attempt
                }
                // RGB_565 keeps no alpha and uses 2 bytes per pixel, so a 1080x2400 window needs
                // about 5.2 MB.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.RGB_565)

                defaultPixelCopier.requestCopy(PixelCopySource.WindowSource(window, Rect(0, 0, root.width, root.height)), bitmap) { callResult ->
                    val resultCode = callResult.code
                    // A cancelled caller gets nothing, and no further retries are scheduled.
                    if (!cont.isActive) return@requestCopy
                    if (resultCode == PixelCopy.SUCCESS) {
                        // Post-processing runs on the main thread
                        CoroutineScope(Dispatchers.Main.immediate).launch {
                            // The launched scope is not tied to the continuation, so cancellation
                            // has to be checked by hand here.
                            if (!cont.isActive) return@launch
                            try {
                                val startTime = SystemClock.uptimeMillis()
                                val webViewScan = measurement.webViewScan
                                var webViewRects: List<ComposeGroup>? = if (webViewScan == null) {
                                    null
                                } else {
                                    // The scan gets at most 300 ms. A timeout yields null, which
                                    // is handled the same way as a missing scan.
                                    withTimeoutOrNull(300L) { webViewScan.await() }
                                }

                                // Example: a scan with two rects refreshes the cache. An empty or
                                // timed-out scan reuses the cache only if its ids equal the
                                // request's WebView ids. In every other case the cache is dropped.
                                if (webViewRects != null && webViewRects.isNotEmpty()) {
                                    cachedWebViewRects = webViewRects
                                    cachedWebViewIds = webViewRects.map { it.id }.toSet()
                                    Log.d(
                                        "PixelCopyCapture",
                                        "Cached WebView rects for ${cachedWebViewIds?.size} WebView(s)"
                                    )
                                } else if (cachedWebViewRects != null && validateCache(request)) {
                                    Log.d(
                                        "PixelCopyCapture",
                                        "WebView scan failed, using cached rects (${cachedWebViewRects?.size} WebViews, validated)"
                                    )
                                    webViewRects = cachedWebViewRects
                                } else {
                                    if (cachedWebViewRects != null) {
                                        Log.d("PixelCopyCapture", "WebView hierarchy changed, invalidating cache")
                                        cachedWebViewRects = null
                                        cachedWebViewIds = null
                                    }
                                    webViewRects = null
                                }

                                val currentSnapshot = measurement.snapshot
                                // Fresh rects replace those in the snapshot only when a snapshot
                                // exists; without one, the rects are discarded.
                                val snapshot = if (currentSnapshot != null) {
                                    if (webViewRects != null) {
                                        currentSnapshot.copy(webViewRects = webViewRects)
                                    } else {
                                        currentSnapshot
                                    }
                                } else {
                                    null
                                }

                                val ancestry: Map<Int, List<Int>> = if (snapshot == null) {
                                    emptyMap()
                                } else {
                                    // If ancestry collection throws, the result is an empty map,
                                    // so the capture still succeeds.
                                    try {
                                        collectWebViewAncestry(snapshot)
                                    } catch (e: Exception) {
                                        emptyMap()
                                    }
                                }

                                val updated = measurement.copy(snapshot = snapshot, ancestry = ancestry)
                                val compensation = if (compensationConfig.enabled) {
                                    compensate(updated, request, startTime)
                                } else {
                                    CompensationResult(updated.snapshot, 0f, false)
                                }

                                // A recapture request posts the next attempt right away, without
                                // backoff, and only while attempts remain.
                                if (compensation.requiresRecapture && attempts < maxAttempts) {
                                    handler.post { attemptCapture() }
                                    return@launch
                                }

                                cont.resume(
                                    PixelCopyCapturePayload(
                                        CaptureResult.Success(bitmap),
                                        compensation.snapshot
                                    )
                                )
                            } catch (e: Exception) {
                                // Post-processing errors use the same backoff as copy failures.
                                // The whole copy is retried, not just the processing step.
                                if (attempts < maxAttempts) {
                                    handler.postDelayed({ attemptCapture() }, attempts * 50L)
                                } else {
                                    val error = CaptureException2(
                                        "PixelCopy post-processing failed after $attempts attempts: ${e.message}",
                                        e
                                    )
                                    cont.resume(
                                        PixelCopyCapturePayload(CaptureResult.Failure(error, 0, attempts), null)
                                    )
                                }
                            }
                        }
                    } else if (attempts < maxAttempts) {
                        handler.postDelayed({ attemptCapture() }, attempts * 50L)
                    } else {
                        // Only PixelCopy failures report their real result code. The no-size and
                        // post-processing failures report 0.
                        val error = CaptureException2("PixelCopy failed after $attempts attempts: $resultCode")
                        cont.resume(
                            PixelCopyCapturePayload(CaptureResult.Failure(error, resultCode, attempts), null)
                        )
                    }
                }
            }

            // The first attempt is posted so that the root size is read on the handler's thread.
            handler.post { attemptCapture() }
        }
    }

    /**
     * Suspends until the view hierarchy of [window] is about to draw its next frame.
     */
    private suspend fun awaitPreDraw(window: Window) {
        // Resumes once, from whichever pre-draw callback fires first on the current root view.
        suspendCancellableCoroutine<Unit> { cont ->
            var frameCallback: Choreographer.FrameCallback? = null
            lateinit var registerPreDraw: (View) -> Unit

            registerPreDraw = { view ->
                val observer = view.viewTreeObserver
                if (observer.isAlive) {
                    observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            if (observer.isAlive) {
                                // The listener removes itself so it fires once. Returning true
                                // lets the frame draw normally.
                                observer.removeOnPreDrawListener(this)
                            }
                            if (cont.isActive) {
                                cont.resume(Unit)
                            }
                            return true
                        }
                    })
                    // An idle window schedules no frame on its own, so a redraw is requested.
                    view.postInvalidate()
                } else {
                    // A dead observer means the hierarchy was replaced; look it up again on the next frame.
                    val callback = Choreographer.FrameCallback {
                        // Clearing the reference once the callback runs stops cancellation from
                        // removing a callback that has already run.
                        frameCallback = null
                        if (!cont.isActive) return@FrameCallback
                        val root = rootViewOf(window)
                        registerPreDraw(root)
                    }
                    frameCallback = callback
                    Choreographer.getInstance().postFrameCallback(callback)
                }
            }

            cont.invokeOnCancellation {
                // Cancellation handlers may run on any thread, so removal from the Choreographer
                // is posted to the handler.
                handler.post {
                    frameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
                }
            }

            registerPreDraw(rootViewOf(window))
        }
    }

    /**
     * Maps the view id of each occlusion rect to the identity hashes of its tracked ancestors.
     */
    private suspend fun collectWebViewAncestry(snapshot: OcclusionSnapshot): Map<Int, List<Int>> =
        withContext(Dispatchers.Main.immediate) {
            // Insertion order follows the windows and rects in the snapshot. A repeated viewId
            // keeps the last list found.
            val ancestry = LinkedHashMap<Int, List<Int>>()
            for (windowSnapshot in snapshot.roots) {
                try {
                    val root = windowSnapshot.rootData.view
                    for (rect in windowSnapshot.rects) {
                        try {
                            // Each lookup walks the whole tree, so the cost grows with the number
                            // of rects times the number of views.
                            val target = findView(root, rect.viewId)
                            if (target != null) {
                                val ancestors = ArrayList<Int>()
                                var parent = target.parent
                                // The walk ends at the first parent that is not a View, which is
                                // the top of the hierarchy.
                                while (parent is View) {
                                    if (isTrackedAncestor(parent)) {
                                        // Ancestors are stored nearest first. A WebView in
                                        // ScrollView A, itself inside ScrollView B, maps to
                                        // [hash(A), hash(B)].
                                        ancestors.add(System.identityHashCode(parent))
                                    }
                                    parent = parent.parent
                                }
                                // Rects whose view is not found get no entry, which differs from
                                // an empty list.
                                ancestry[rect.viewId] = ancestors
                            }
                        } catch (e: Exception) {
                            // Rects whose view can't be resolved are skipped
                        }
                    }
                } catch (e: Exception) {
                    // Windows whose root can't be resolved are skipped
                }
            }
            ancestry
        }

    /**
     * Captures [source] with a single PixelCopy attempt and draws it scaled onto [canvas].
     */
    private suspend fun drawSurface(
        canvas: Canvas,
        layer: OverlayLayer,
        source: PixelCopySource,
        region: CaptureRegion,
        scaleX: Float,
        scaleY: Float,
        timeoutMs: Long
    ) {
        // Bounds are read in source coordinates and mapped into canvas space only when drawn.
        val left = source.bounds.left.toFloat()
        val top = source.bounds.top.toFloat()
        val width = source.bounds.width()
        val height = source.bounds.height()

        val result = withContext(Dispatchers.Default) {
            // One attempt with the given timeout. The copy runs off the main thread, and drawing
            // returns to Main.
            defaultPixelCopier.copyWithRetries(source, width, height, region.bounds, PixelCopyPolicy(1, timeoutMs))
        }

        if (result is SurfaceCaptureResult.Success) {
            withContext(Dispatchers.Main) {
                // The background is painted first so that it shows through any transparent parts
                // of the copied surface.
                if (needsBackground(layer)) {
                    drawBackground(canvas, layer)
                }
                // Example: bounds (100,200)-(400,600) at scale 0.5 give a destination of
                // (50,100)-(200,300).
                val dst = RectF(left * scaleX, top * scaleY, (left + width) * scaleX, (top + height) * scaleY)
                canvas.drawBitmap(result.bitmap, null, dst, paint)
            }
        } else {
            withContext(Dispatchers.Main) {
                // On failure only the layer background fills the canvas. A fully transparent color
                // leaves it unchanged, since drawColor blends with source-over.
                drawBackground(canvas, layer)
            }
        }
    }

    /**
     * Zero alpha means the background would draw nothing, so the extra pass is skipped.
     */
    private fun needsBackground(layer: OverlayLayer): Boolean = Color.alpha(layer.backgroundColor) != 0

    private fun drawBackground(canvas: Canvas, layer: OverlayLayer) {
        canvas.drawColor(layer.backgroundColor)
    }

    // viewId holds the view's identity hash (not its resource id), so the tree is searched by it.
    private fun findView(root: View, viewId: Int): View? =
        ViewTreeWalker().collectViews(root).firstOrNull { System.identityHashCode(it) == viewId }

    /**
     * Scroll containers are the ancestors recorded, since their scrolling can move the WebView
     * inside them.
     */
    private fun isTrackedAncestor(view: View): Boolean = view.isScrollContainer

    /**
     * Cached WebView rects stay valid while the request sees the same WebViews.
     */
    private fun validateCache(request: CaptureRequest): Boolean {
        // With no cache there is nothing to validate. Otherwise the check uses set equality, so
        // order does not matter.
        val ids = cachedWebViewIds ?: return false
        return ids == request.webViewIds
    }

    /**
     * Returns the measurement's snapshot with a zero value and no recapture request, whatever the
     * request or start time.
     */
    private fun compensate(
        measurement: FrameMeasurement,
        request: CaptureRequest,
        startTime: Long
    ): CompensationResult = CompensationResult(measurement.snapshot, 0f, false)

    private companion object {
        // The decor view is the window's top view; its size decides the bitmap size and copy
        // bounds.
        fun rootViewOf(window: Window): View = window.decorView
    }
}
