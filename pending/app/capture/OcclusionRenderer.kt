package app.capture

import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log
import app.overscroll.StretchTally
import app.overscroll.StretchTotals
import app.privacy.SensitiveRegistry
import app.privacy.SensitiveRoot
import app.sdk.OcclusionSdk
import app.telemetry.CaptureTelemetry
import app.window.WindowInspector
import com.uxcam.screenshot.model.UXCamOverlay
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class OcclusionRenderer(
    private val telemetry: CaptureTelemetry,
    private val boundingBoxPaint: Paint,
    private val sensitiveViewRegistry: SensitiveRegistry,
    private val webViewOcclusionGeometryResolver: WebViewOcclusionGeometryResolver,
    private val textBlockDetector: TextBlockDetector,
) {
    // Reads the session's persistent screenshot, or null when the SDK is not ready.
    private val sessionScreenshotProvider = {
        try {
            OcclusionSdk.getInstance().screenshotRepository().persistentScreenshot()
        } catch (_: Throwable) {
            null
        }
    }

    private val latestPushLookup = webViewOcclusionGeometryResolver::latestPush

    private val previousLayoutRectCountLookup = webViewOcclusionGeometryResolver::previousLayoutRectCount

    private suspend fun inspectActivity(inspector: WindowInspector, request: CaptureRequest) =
        withContext(Dispatchers.Main) {
            inspector.inspect(request.activity)
        }

    /**
     * Draws the bounding boxes of detected text blocks onto the canvas.
     */
    private suspend fun drawDetectedText(
        canvas: Canvas,
        request: CaptureRequest,
        frame: CapturedFrame,
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        textBlockDetector.detect(
            frame.bitmap,
            { boundingBoxes ->
                try {
                    boundingBoxes.forEachIndexed { _, box ->
                        canvas.drawRect(box, boundingBoxPaint)
                    }
                    telemetry.event("ai_text", "blocks=${boundingBoxes.size}")
                    continuation.resume(Unit)
                } catch (e: Exception) {
                    // A drawing failure resumes with the exception, so the caller is not left
                    // suspended.
                    continuation.resumeWithException(e)
                }
            },
            { error ->
                telemetry.event("ai_text", "failed: ${error.message}")
                continuation.resumeWithException(error)
            },
        )
    }

    /**
     * Collects the sensitive view rects of every root, normalized to the root's size.
     */
    private suspend fun collectSensitiveRects(request: CaptureRequest): List<OcclusionRootSnapshot> {
        val snapshots = ArrayList<OcclusionRootSnapshot>()
        withContext(Dispatchers.Main) {
            for (root in request.viewRoots) {
                // A failure on one root skips only that root; the others are still collected.
                try {
                    val entries = sensitiveViewRegistry.entriesFor(SensitiveRoot(root.view.rootView))
                    // Roots without sensitive entries add no snapshot, and neither do roots whose
                    // entries all map to null.
                    if (entries.isEmpty()) continue
                    val bounds = root.frame
                    val width = (bounds.right - bounds.left).toFloat()
                    val height = (bounds.bottom - bounds.top).toFloat()
                    val rects = entries.mapNotNull { entry -> toRectSnapshot(entry, root, width, height) }
                    if (rects.isNotEmpty()) {
                        snapshots.add(OcclusionRootSnapshot(root, rects))
                    }
                } catch (_: Exception) {
                }
            }
        }
        return snapshots
    }

    private suspend fun renderOcclusions(
        resolvedFrame: ResolvedFrame?,
        request: CaptureRequest,
        frame: CapturedFrame,
        webViewPipelineRequested: Boolean,
    ) = withContext(Dispatchers.Main) {
        // A snapshot recorded in the other orientation no longer matches the bitmap.
        val webViewSnapshot = resolvedFrame?.snapshot?.takeUnless { snapshot ->
            snapshot.contentWidth > 0f && snapshot.contentHeight > 0f &&
                (snapshot.contentWidth > snapshot.contentHeight) != (frame.bitmap.width > frame.bitmap.height)
        }
        val screenNames = request.screenNames
        val timer = telemetry.startTimer()
        // Declared outside the try so the catch hands fallbackFrame the copy made below rather
        // than the original frame.
        var currentFrame = frame
        try {
            var frameSnapshot = currentFrame.occlusionSnapshot
            // This applies the same orientation test to the frame's own snapshot. A zero content
            // width or height never counts as a mismatch. For example, content of 1080x2400 on a
            // 2400x1080 bitmap is dropped.
            val orientationMismatch = frameSnapshot != null &&
                frameSnapshot.contentWidth > 0f && frameSnapshot.contentHeight > 0f &&
                (frameSnapshot.contentWidth > frameSnapshot.contentHeight) !=
                (currentFrame.bitmap.width > currentFrame.bitmap.height)
            if (orientationMismatch) {
                // The stale snapshot is removed both from the frame passed to the draw steps and
                // from the local copy given to the resolver.
                currentFrame = currentFrame.copy(occlusionSnapshot = null)
            }
            if (orientationMismatch) {
                frameSnapshot = null
            }
            val canvas = Canvas(currentFrame.bitmap)

            // Screen names are searched first; marker labels are consulted only when no screen
            // name matches.
            val occlusion = screenNames.firstNotNullOfOrNull { name -> findOcclusion(name) }
                ?: getMarkerLabels().firstNotNullOfOrNull { name -> findOcclusion(name) }
            // A UXCamOverlay occlusion ends rendering early, so no view, WebView, transition or
            // text rects are drawn for this frame.
            if (occlusion != null && occlusion is UXCamOverlay) {
                applyOcclusion(canvas, currentFrame.bitmap, occlusion, request.activity)
                return@withContext finishFrame(currentFrame, timer.stop(), true)
            }

            // The resolver runs only when the request asks for it and both flags are on; otherwise
            // the snapshot path below is used.
            val webViewResult =
                if (webViewPipelineRequested &&
                    FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled") &&
                    FeatureFlags.isEnabled("marker_based_occlusion")
                ) {
                    webViewOcclusionGeometryResolver.resolve(resolvedFrame, frameSnapshot)
                } else {
                    null
                }
            val stretchTally = StretchTally()
            drawViewOcclusions(canvas, request, currentFrame, webViewSnapshot, stretchTally)

            val transitionSnapshot = request.transitionOcclusionSnapshot
            if (transitionSnapshot != null) {
                val rectCount = drawTransitionSnapshot(canvas, request, transitionSnapshot)
                if (rectCount > 0) {
                    telemetry.event("transition_snapshot", "rects=$rectCount")
                }
            }
            drawRequestedOcclusions(canvas, request, currentFrame)
            drawFrameOverlays(canvas, request, currentFrame)
            drawSnapshotRects(
                canvas,
                request,
                currentFrame,
                webViewSnapshot?.rects?.takeIf { it.isNotEmpty() },
                stretchTally,
            )
            // With this flag off, this block draws no WebView rects.
            if (FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled")) {
                if (webViewResult != null) {
                    // Folded in before the stretch totals are updated below.
                    stretchTally.remappedRects += webViewResult.remappedRectCount
                    drawWebViewRects(canvas, request, currentFrame, webViewResult.rects, resolvedFrame?.frameId)
                } else {
                    drawWebViewRects(
                        canvas,
                        request,
                        currentFrame,
                        preferredSnapshot(webViewSnapshot, frameSnapshot)?.webViewRects,
                    )
                }
            }
            // Non-overlay occlusions are drawn after the view and WebView rects.
            if (occlusion != null) {
                applyOcclusion(canvas, currentFrame.bitmap, occlusion, request.activity)
            }

            drawActivityOcclusions(canvas, request)
            if (textBlockDetector.isAvailable()) {
                // Suspends until the detector reports back. A detector error is rethrown here and
                // ends in fallbackFrame.
                drawDetectedText(canvas, request, currentFrame)
            }

            // A blocked result blocks the whole frame, and its pending rects are then not drawn.
            if (webViewResult != null && webViewResult.isBlocked) {
                blockFrame(currentFrame)
            } else {
                webViewResult?.pendingRects?.takeIf { it.isNotEmpty() }?.let { pending ->
                    drawPendingWebViewRects(canvas, request, currentFrame, pending)
                }
            }

            val hasWebViewOcclusion = webViewResult != null &&
                (webViewResult.isBlocked || webViewResult.pendingRects.isNotEmpty())
            // The frame is marked deferred only when there is a reason and nothing was blocked or
            // drawn for the WebView.
            val deferredWebView = webViewResult?.deferredReason != null && !hasWebViewOcclusion
            val remapped = stretchTally.remappedRects
            // These totals are shared by all frames. Only frames with at least one remapped rect
            // are counted: frames remapping 3 and 2 rects give frames=2 rects=5.
            if (remapped > 0) {
                val frames = StretchTotals.frames
                frames.incrementAndGet()
                val rects = StretchTotals.rects
                rects.addAndGet(remapped.toLong())
                if (diagnosticsEnabled()) {
                    val totals = "frames=${frames.get()} rects=${rects.get()}"
                    val reason = "STRETCH remappedRects=${stretchTally.remappedRects} totals=$totals"
                    Log.d("Acme-FrameLock", "SKIP $reason")
                }
            }
            finishFrame(currentFrame, timer.stop(), true, deferredWebView)
        } catch (_: Exception) {
            fallbackFrame(currentFrame, timer.stop())
        }
    }
}
