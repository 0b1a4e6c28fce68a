/*
 * Paints privacy occlusions into captured screen bitmaps and gathers, ahead of time, the positions
 * those occlusions need. renderFrameAsync and renderOcclusions layer onto one Canvas over the
 * frame's bitmap, in a fixed order: screen-level rules, the secure-window mask, pending state
 * rects, cross-platform rects, compose and view-based sensitive rects, recorded WebView groups,
 * transition snapshots and WebView blurs. buildOcclusionSnapshot and captureDisplayOcclusions
 * record sensitive-view rects, compose rects and WebView bands so a later render can use draw-time
 * positions. Every rect reaches the canvas through mapToCanvasRect, mapPixelCopyRect or
 * mapRectForCapture, chosen by the frame's capture method string. Weak caches of view rects and
 * compose movement, plus an edge-arrival tracker for overscroll stretch, persist across frames.
 */
package app.capture

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import app.blur.BlurEngine
import app.blur.BlurProcessor
import app.framelock.FrameLockLog
import app.overscroll.EdgeArrivalTracker
import app.overscroll.GeometryDefaults
import app.overscroll.ScrollContainerState
import app.overscroll.ScrollableAncestors
import app.overscroll.StretchGeometry
import app.overscroll.StretchLatchFactory
import app.overscroll.StretchTally
import app.overscroll.StretchTotals
import app.overscroll.StretchWindowLatch
import app.privacy.RegistryEntry
import app.privacy.SensitiveFieldFinder
import app.privacy.SensitiveRegistry
import app.privacy.SensitiveRoot
import app.privacy.ViewDetectionMode
import app.screenshot.ScreenshotModule
import app.transition.ScreenSnapshot
import app.transition.TransitionOcclusionSnapshot
import app.session.WindowRootsCollector
import capture.BandInfo
import capture.ComposeGroup
import capture.PixelCopyCanvasMapping
import capture.WebViewGeometrySample
import capture.collectWebViews
import capture.sampleWebViews
import capture.toGeometrySamples
import com.uxcam.screenshot.ai.AITextOcclusionEngine
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.model.UXCamOverlay
import java.util.WeakHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import occlusion.ComposeOcclusionRepository
import rules.OcclusionRulesRepository
import ocr.OcrLanguage
import roots.RootData
import screenshot.ScreenshotStateHolder

/**
 * aiTextEngine may be null, and every AI text path checks for that before running.
 * screenStateProvider defaults to returning null, which makes currentScreenNames fall back to the
 * session screenshot. The frame-lock resolver is built from the same telemetry reporter unless one
 * is passed in.
 */
internal class OcclusionRenderer internal constructor(
    private val sensitiveViewRegistry: SensitiveRegistry,
    private val composeOcclusionRepository: ComposeOcclusionRepository,
    private val screenshotStateHolder: ScreenshotStateHolder,
    private val occlusionRulesRepository: OcclusionRulesRepository,
    private val aiTextEngine: AITextOcclusionEngine?,
    private val telemetry: CaptureReporter,
    private val config: OcclusionConfig = OcclusionConfig(),
    private val blurEngine: BlurEngine = BlurProcessor(),
    private val screenStateProvider: () -> ScreenSnapshot? = { null },
    private val webViewFrameLockResolver: FrameLockResolver =
        FrameLockResolver.create(telemetry)
) {
    // Reads the session's persistent screenshot, or null when the SDK is not ready.
    private val sessionScreenshotProvider = {
        try {
            ScreenshotModule.getInstance().screenshotRepository().getSnapshot()
        } catch (_: Throwable) {
            // Any Throwable here, not only an Exception, becomes null, so a screen-name lookup can
            // never fail a frame.
            null
        }
    }

    private val latestPushLookup = webViewFrameLockResolver::findViewState

    private val previousLayoutRectCountLookup = webViewFrameLockResolver::sampleAgent

    private suspend fun inspectActivity(inspector: WindowRootsCollector, request: CaptureRequest) =
        withContext(Dispatchers.Main) {
            inspector.collectWindows(request.activity)
        }

    /**
     * Draws the bounding boxes of detected text blocks onto the canvas.
     */
    private suspend fun drawDetectedText(
        canvas: Canvas,
        request: CaptureRequest,
        frame: CapturedFrame,
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        requireNotNull(aiTextEngine).detectTextBoundingBoxes(
            frame.bitmap,
            OcrLanguage.LATIN,
            { boundingBoxes ->
                try {
                    // Runs inside the engine's success callback and fills each reported box with
                    // the occlusion colour.
                    boundingBoxes.forEachIndexed { _, box ->
                        canvas.drawRect(box, backgroundPaint)
                    }
                    // The metric records how many boxes were found, for example "blocks=3".
                    telemetry.recordStringMetric("ai_text", "blocks=${boundingBoxes.size}")
                    // The coroutine resumes only after every box is painted, so the caller does
                    // not go on to later layers while boxes are still being drawn.
                    continuation.resume(Unit)
                } catch (e: Exception) {
                    // A drawing failure is rethrown into the suspended caller, where the catch in
                    // renderOcclusions blacks out the whole frame.
                    continuation.resumeWithException(e)
                }
            },
            { error ->
                telemetry.recordStringMetric("ai_text", "failed: ${error.message}")
                // Unlike drawAiTextOcclusion, a detection error here is propagated rather than
                // swallowed, so it also ends in the black whole-frame fallback.
                continuation.resumeWithException(error)
            },
        )
    }

    /**
     * Collects the sensitive view rects of every root, normalized to the root's size.
     */
    private suspend fun collectSensitiveRectsOnMain(request: CaptureRequest): List<OcclusionRootSnapshot> {
        val snapshots = ArrayList<OcclusionRootSnapshot>()
        withContext(Dispatchers.Main) {
            for (root in request.viewRoots) {
                try {
                    val entries = sensitiveViewRegistry.entriesFor(SensitiveRoot(root.view.rootView))
                    if (entries.isEmpty()) continue
                    val bounds = root.frame
                    val width = (bounds.right - bounds.left).toFloat()
                    val height = (bounds.bottom - bounds.top).toFloat()
                    val rects = entries.mapNotNull { entry -> computeViewRect(entry, root, width, height) }
                    if (rects.isNotEmpty()) {
                        snapshots.add(OcclusionRootSnapshot(root, rects))
                    }
                } catch (_: Exception) {
                }
            }
        }
        return snapshots
    }

    // Paints every layer on the main thread and returns a copy of the frame with the draw time
    // added. Later layers paint over earlier ones, so the secure mask, detected text and WebView
    // frame-lock covers end up on top.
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
        // Request names are tried before the current screen names when looking up a screen rule.
        val screenNames = request.getNonBlankNames()
        val timer = telemetry.startTimer()
        var currentFrame = frame
        try {
            var frameSnapshot = currentFrame.occlusionSnapshot
            // Uses the same orientation test as the WebView snapshot, this time for the snapshot
            // stored on the frame. With content 1080x2400 (portrait) and a 2400x1080 bitmap
            // (landscape), the test is true, and the stored snapshot is dropped from both the
            // frame copy and the local. A snapshot with a zero dimension never counts as a
            // mismatch.
            val orientationMismatch = frameSnapshot != null &&
                frameSnapshot.contentWidth > 0f && frameSnapshot.contentHeight > 0f &&
                (frameSnapshot.contentWidth > frameSnapshot.contentHeight) !=
                (currentFrame.bitmap.width > currentFrame.bitmap.height)
            if (orientationMismatch) {
                currentFrame = currentFrame.copy(occlusionSnapshot = null)
            }
            if (orientationMismatch) {
                frameSnapshot = null
            }
            val canvas = Canvas(currentFrame.bitmap)

            // The first name that has a rule wins, so a rule for a request name hides any rule for
            // the screen names.
            val occlusion = screenNames.firstNotNullOfOrNull { name -> loadOcclusion(name) }
                ?: currentScreenNames().firstNotNullOfOrNull { name -> loadOcclusion(name) }
            // An overlay fills the whole canvas, so no other layer is drawn and the frame is
            // returned at once with occlusionApplied set to true.
            if (occlusion != null && occlusion is UXCamOverlay) {
                drawUxcamOcclusion(canvas, currentFrame.bitmap, occlusion, request.activity, request, currentFrame.metadata.captureMethod)
                return@withContext copyWithTimestamp(currentFrame, timer.stop(), true)
            }

            // The resolver runs only when the caller asked for the WebView pipeline and both
            // feature flags are on. Otherwise webViewResult stays null, and the later branches use
            // rects stored in the snapshots.
            val webViewResult =
                if (webViewPipelineRequested &&
                    FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled") &&
                    FeatureFlags.isEnabled("marker_based_occlusion")
                ) {
                    webViewFrameLockResolver.resolve(resolvedFrame, frameSnapshot)
                } else {
                    null
                }
            // A single tally gathers stretched counts from the compose and view-based passes and
            // remapped counts from the resolver. The totals logged at the end therefore cover the
            // whole frame.
            val stretchTally = StretchTally()
            drawComposeOcclusions(canvas, request, currentFrame, webViewSnapshot, stretchTally)

            val transitionSnapshot = request.transitionOcclusionSnapshot
            if (transitionSnapshot != null) {
                // The transition snapshot's rects are counted only when they are drawn, and the
                // metric is skipped when the count is zero.
                val rectCount = drawOcclusionShapes(canvas, request, transitionSnapshot)
                if (rectCount > 0) {
                    telemetry.recordStringMetric("transition_snapshot", "rects=$rectCount")
                }
            }
            drawStateRects(canvas, request, currentFrame)
            drawViewRects(canvas, request, currentFrame)
            drawWebViewOcclusions(
                canvas,
                request,
                currentFrame,
                webViewSnapshot?.composeRects?.takeIf { it.isNotEmpty() },
                stretchTally,
            )
            // Recorded WebView groups are drawn only under the new-pipeline flag. They are the
            // resolver's rects when it produced a result, otherwise the WebView rects of whichever
            // snapshot BandResolver.pickNonEmpty returns.
            if (FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled")) {
                if (webViewResult != null) {
                    stretchTally.remappedRects += webViewResult.stretchedRects
                    drawRecordedRects(canvas, request, currentFrame, webViewResult.rects, resolvedFrame?.frameId)
                } else {
                    drawRecordedRects(
                        canvas,
                        request,
                        currentFrame,
                        BandResolver.pickNonEmpty(webViewSnapshot, frameSnapshot)?.webViewRects,
                    )
                }
            }
            // A non-overlay rule (blur, all text fields or AI text) runs after the rect layers. A
            // blur therefore also softens the rects already painted into the bitmap.
            if (occlusion != null) {
                drawUxcamOcclusion(canvas, currentFrame.bitmap, occlusion, request.activity, request, currentFrame.metadata.captureMethod)
            }

            drawSecureWindowMask(canvas, request)
            if (config.isAITextOcclusionEnabled && aiTextEngine != null) {
                drawDetectedText(canvas, request, currentFrame)
            }

            // A whole-frame result replaces everything painted so far with the occlusion colour.
            // Otherwise only the resolver's cover rects are blurred, and nothing happens when it
            // has none.
            if (webViewResult != null && webViewResult.coverWholeFrame) {
                currentFrame.drawWholeFrameFallback()
            } else {
                webViewResult?.coverRects?.takeIf { it.isNotEmpty() }?.let { pending ->
                    drawWebViewFrameLock(canvas, request, currentFrame, pending)
                }
            }

            val hasWebViewOcclusion = webViewResult != null &&
                (webViewResult.coverWholeFrame || webViewResult.coverRects.isNotEmpty())
            // deferredWebView is true when the resolver reported a failure but left nothing to
            // paint. copyWithTimestamp stores it in the metadata as webViewFrameLockDropped.
            val deferredWebView = webViewResult?.failure != null && !hasWebViewOcclusion
            val remapped = stretchTally.remappedRects
            // StretchTotals holds process-wide counters: frames grows by one for each frame with
            // remapped rects, and rects grows by that frame's remapped count.
            if (remapped > 0) {
                val frames = StretchTotals.frames
                frames.incrementAndGet()
                val rects = StretchTotals.rects
                rects.addAndGet(remapped.toLong())
                if (isDiagnosticsEnabled) {
                    val totals = "frames=${frames.get()} rects=${rects.get()}"
                    val reason = "STRETCH remappedRects=${stretchTally.remappedRects} totals=$totals"
                    Log.d("Acme-FrameLock", "SKIP $reason")
                }
            }
            copyWithTimestamp(currentFrame, timer.stop(), true, deferredWebView)
        } catch (_: Exception) {
            // This catch also takes CancellationException, so a cancelled render here yields a
            // black frame, still reported with occlusionApplied true by clearAndCopy.
            clearAndCopy(currentFrame, timer.stop())
        }
    }


    // Paint for occlusion
    private val backgroundPaint = Paint().apply { 
        // Every rect layer, AI text box and failed WebView blur uses this fill, so
        // config.occlusionColor decides how masked areas look.
        this.color = config.occlusionColor
        style = Paint.Style.FILL 
    }

    // Bitmap filtering smooths both the downscale into scratch bitmaps and the upscale back in
    // blurRects.
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Keyboard placeholder fill and its label
    private val placeholderPaint = Paint().apply { color = Color.LTGRAY; style = Paint.Style.FILL }
    private val textPaint = Paint().apply { 
        color = Color.BLACK; 
        isAntiAlias = true
        // The size is in raw pixels and is not scaled by screen density.
        textSize = 16f
    }

    // Last known rect per sensitive view, reused when its location can't be read.
    private val viewRectCache = WeakHashMap<View, OcclusionRectSnapshot>()
    // Remembers when each edge of a scroll container or compose view was reached. It is shared by
    // computeComposeRects and collectScrollableRegions across frames.
    private val stretchCache = EdgeArrivalTracker()

    /**
     * Position signature of a compose view's occluded items per axis. A change of the
     * signature on an axis marks that axis as moved.
     */
    data class ComposeMovement(
        var verticalSignature: Int,
        var horizontalSignature: Int,
        var everMovedVertically: Boolean,
        var everMovedHorizontally: Boolean,
    )

    // Keyed weakly by compose view and updated by composeMovementFor each time stretch windows are
    // built for that view.
    private val composeMovementCache = WeakHashMap<View, ComposeMovement>()

    companion object

    // Identity hash of the root view, compared against the frame snapshot's visibleIds in
    // mergeOcclusionLists.
    private fun rootViewHash(root: RootData): Int = System.identityHashCode(root.view.rootView)

    // Gathers the WebViews under every root into one list and samples their geometry. The capacity
    // of 2 is only a sizing hint.
    private fun mergeRootRects(roots: List<RootData>): List<WebViewGeometrySample> {
        val webViews = ArrayList<WebView>(2)
        roots.forEach { collectWebViews(it.view, webViews) }
        return sampleWebViews(webViews)
    }

    /**
     * Combines the given snapshot with the one stored on the frame. For roots still listed as
     * visible on the frame, the frame's entry replaces the given one.
     */
    private fun mergeOcclusionLists(
        frame: CapturedFrame,
        snapshot: OcclusionSnapshot?
    ): List<OcclusionRootSnapshot>? {
        val snapshotRoots = snapshot?.roots?.takeIf { it.isNotEmpty() }
        val frameSnapshot = frame.occlusionSnapshot
        val rootedSnapshotRoots = frameSnapshot?.roots?.takeIf { it.isNotEmpty() }
        // When the given snapshot has no roots, the frame's roots are returned, or null when the
        // frame has none either. A null result makes drawComposeOcclusions collect fresh
        // candidates.
        if (snapshotRoots == null) return rootedSnapshotRoots
        if (rootedSnapshotRoots == null || frameSnapshot == null || frameSnapshot.visibleIds.isEmpty()) {
            return snapshotRoots
        }

        // Only frame roots whose hash is listed in visibleIds may replace or join. For example,
        // given roots A and B, and frame roots B' and C' with visibleIds {B, C}, the result is A,
        // B', C': B' replaces B, and C' is appended once.
        val rootedByHash = rootedSnapshotRoots
            .filter { rootedRoot -> rootViewHash(rootedRoot.rootData) in frameSnapshot.visibleIds }
            .associateBy { rootViewHash(it.rootData) }
        if (rootedByHash.isEmpty()) return snapshotRoots

        val merged = ArrayList<OcclusionRootSnapshot>(snapshotRoots.size + rootedByHash.size)
        val seen = LinkedHashSet<Int>()
        snapshotRoots.forEach { root ->
            val hash = rootViewHash(root.rootData)
            merged += rootedByHash[hash] ?: root
            seen += hash
        }
        rootedSnapshotRoots.forEach { rooted ->
            val hash = rootViewHash(rooted.rootData)
            // seen.add keeps a frame root already placed in the first loop from being appended a
            // second time.
            if (hash in rootedByHash && seen.add(hash)) merged += rooted
        }
        return merged
    }

    /** Runs text detection on the bitmap and paints over every box it reports. */
    private suspend fun drawAiTextOcclusion(
        canvas: Canvas,
        bitmap: Bitmap,
        occlusion: UXCamAITextOcclusion
    ) {
        // Detection runs on the default dispatcher. Both callbacks skip the resume once the
        // continuation is no longer active.
        withContext(Dispatchers.Default) {
            try {
                suspendCancellableCoroutine<Unit> { continuation ->
                    aiTextEngine?.detectTextBoundingBoxes(
                        bitmap,
                        occlusion.language,
                        { boxes ->
                            boxes.forEach { canvas.drawRect(it, backgroundPaint) }
                            if (continuation.isActive) continuation.resume(Unit)
                        },
                        { error ->
                            telemetry.recordStringMetric("ai_text", "error: ${error.message}")
                            // A detection error is logged and swallowed, so the frame keeps
                            // whatever was already painted and rendering continues.
                            if (continuation.isActive) continuation.resume(Unit)
                        }
                    )
                }
            } catch (e: Exception) {
                telemetry.recordStringMetric("ai_text", "error: ${e.message}")
            }
        }
    }

    /** Reads the occluded composables that lie on screen, with the stretch windows of their compose view. */
    private fun collectComposeOccludes(
        request: CaptureRequest,
        contentWidth: Float,
        contentHeight: Float
    ): List<ComposeRectSnapshot>? {
        // The repository is given the current roots before it is read, so composables of windows
        // that have gone away are not returned against stale roots.
        val composables = try {
            composeOcclusionRepository.updateRoots(request.viewRoots)
            composeOcclusionRepository.occludeComposables()
        } catch (_: Exception) {
            // Any failure yields null. buildOcclusionSnapshot then stores no compose rects, and
            // rendering reads the repository live instead.
            return null
        }
        if (composables.isEmpty()) return null

        val result = ArrayList<ComposeRectSnapshot>()
        val grouped = HashMap<View, List<StretchWindowLatch>>(2)
        for (composable in composables) {
            val composeView = composable.view.get()
            // A composable whose view reference has been cleared is still kept. One whose view
            // belongs to a root outside the request is skipped.
            if (composeView != null && !isViewInRoots(composeView, request.viewRoots)) continue
            // Screen bounds are the parent offset plus the local bounds. For example, parentX 0, x
            // 40 and right 200 give left 40 and right 200.
            val left = composable.parentX + composable.x
            val top = composable.parentY + composable.y
            val right = composable.parentX + composable.right
            val bottom = composable.parentY + composable.bottom
            // A rect that only touches an edge, such as bottom exactly 0, counts as off screen and
            // is skipped.
            if (
                bottom <= 0f ||
                top >= contentHeight ||
                right <= 0f ||
                left >= contentWidth
            ) continue
            val record = ComposeRectSnapshot(
                identifier = composable.identifier,
                windowRect = RectF(composable.x, composable.y, composable.right, composable.bottom),
                parentX = composable.parentX,
                parentY = composable.parentY,
                isDialog = composable.parentX != 0f || composable.parentY != 0f,
                viewRef = composable.view,
                stretchWindows = composeView?.let {
                    // Stretch windows are computed once per compose view and shared by all of its
                    // composables. This also means composeMovementFor runs only once for that view
                    // in this pass.
                    grouped.getOrPut(it) { computeComposeRects(it, composables) }
                }.orEmpty()
            )
            result += record
        }
        // An empty result becomes null, the same as having no composables at all.
        return result.takeIf { it.isNotEmpty() }
    }

    /**
     * Paints compose occlusions, either from the rects recorded at marker draw time or,
     * when there are none, from the repository's current composables.
     */
    private suspend fun drawWebViewOcclusions(
        canvas: Canvas,
        request: CaptureRequest,
        frame: CapturedFrame,
        markerDrawRects: List<ComposeRectSnapshot>?,
        stretchTally: StretchTally
    ) {
        try {
            val captureMethod = frame.metadata.captureMethod
            val decorView = request.activity.window.decorView
            val (rootWidth, rootHeight) = getRootWindowSize(
                request, canvas.width.toFloat(), canvas.height.toFloat()
            )

            // Recorded rects carry their own stretch windows and feed the shared tally.
            if (markerDrawRects != null) {
                markerDrawRects.forEach { rect ->
                    drawStretchedRect(
                        canvas,
                        request,
                        captureMethod,
                        decorView,
                        rootWidth,
                        rootHeight,
                        rect.viewRef?.get(),
                        rect.windowRect.left,
                        rect.windowRect.top,
                        rect.windowRect.right,
                        rect.windowRect.bottom,
                        rect.parentX,
                        rect.parentY,
                        rect.isDialog,
                        stretchWindows = rect.stretchWindows,
                        stretchTally = stretchTally,
                    )
                }
                // With recorded rects the repository is not read at all, even if the live
                // composables have moved since.
                return
            }

            // Live fallback: the repository is refreshed and read on the main thread. These rects
            // carry no stretch windows, so they are never counted as stretched.
            val entries = withContext(Dispatchers.Main.immediate) {
                composeOcclusionRepository.updateRoots(request.viewRoots)
                composeOcclusionRepository.occludeComposables()
            }
            entries.forEach { composable ->
                drawStretchedRect(
                    canvas,
                    request,
                    captureMethod,
                    decorView,
                    rootWidth,
                    rootHeight,
                    composable.view.get(),
                    composable.x,
                    composable.y,
                    composable.right,
                    composable.bottom,
                    composable.parentX,
                    composable.parentY,
                    inDialog = composable.parentX != 0f || composable.parentY != 0f,
                )
            }
        } catch (_: Exception) {
            // Defensive: never crash the capture loop; cover the whole frame instead.
            clearFrame(frame.bitmap, config.occlusionColor)
        }
    }

    private val isDiagnosticsEnabled: Boolean
        get() = FeatureFlags.isEnabled("webview_occlusion_diagnostics")

    // Paints the frame's cross-platform rects, which are in screen coordinates, since the
    // non-PixelCopy branch subtracts the activity window's origin.
    private fun drawViewRects(canvas: Canvas, request: CaptureRequest, frame: CapturedFrame) {
        val rects = frame.crossPlatformOcclusionRects
        if (rects.isEmpty()) return
        try {
            val captureMethod = frame.metadata.captureMethod
            val decorView = request.activity.window.decorView
            // The root that holds the activity's own decor view. When none matches, offsets fall
            // back to 0.
            val sourceRootData = request.viewRoots.firstOrNull { rd ->
                rd.view.rootView == decorView.rootView
            }
            // Rects lying entirely above or left of the origin, with right or bottom at most 0,
            // are skipped.
            rects.forEach { rect ->
                if (rect.right > 0 && rect.bottom > 0) {
                    val adjusted = RectF(rect)
                    val targetRootData = request.viewRoots.findRootWindowForRect(adjusted)
                    val isCrossWindow =
                        targetRootData != null && targetRootData.view.rootView !== decorView.rootView
                    val canvasRect = when {
                        captureMethod == "PixelCopy" -> adjusted.mapPixelCopyRect(
                            canvas, request
                        )

                        else -> {
                            // Make the rect relative to the activity's own window
                            val offsetX = sourceRootData?.frame?.left?.toFloat() ?: 0f
                            // For example, with the window at (0, 63), the screen rect (10, 100,
                            // 110, 200) becomes (10, 37, 110, 137) before scaling.
                            val offsetY = sourceRootData?.frame?.top?.toFloat() ?: 0f
                            val localRect = RectF(
                                adjusted.left - offsetX,
                                adjusted.top - offsetY,
                                adjusted.right - offsetX,
                                adjusted.bottom - offsetY
                            )
                            localRect.mapToCanvasRect(
                                canvas, sourceRootData, request, captureMethod
                            )
                        }
                    }
                    canvas.drawRect(canvasRect, backgroundPaint)
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Applies a screen-level occlusion to the frame: a solid overlay colour, a blur of the
     * bitmap, a cover over every text field, or AI text masking when it is enabled.
     */
    private suspend fun drawUxcamOcclusion(
        canvas: Canvas,
        bitmap: Bitmap,
        occlusion: UXCamOcclusion,
        activity: Activity,
        request: CaptureRequest,
        captureMethod: String
    ) {
        when (occlusion) {
            is UXCamOverlay -> {
                // drawColor blends over the bitmap, so an opaque colour hides the whole screen
                // while a translucent one only tints it.
                canvas.drawColor(occlusion.color)
                telemetry.recordStringMetric("overlay", "color=${occlusion.color}")
            }

            is UXCamBlur -> {
                withContext(Dispatchers.Default) {
                    // With densityDpi 440 and a blur radius of 10, the radius becomes 440 / 160 ×
                    // 10 = 27.5 px.
                    val radiusPx = dpToPx(occlusion.blurRadius.toFloat(), activity)
                    val result = blurEngine.blur(activity, bitmap, radiusPx, config)
                    // The label is the engine's backend name, with "+downscale" appended when the
                    // engine worked at a scale below 1.
                    val methodLabel = result.backend +
                            if (result.scaleFactor < 1f) "+downscale" else ""
                    telemetry.recordStringMetric(
                        "blur", "radius=${occlusion.blurRadius}, method=$methodLabel"
                    )
                }
            }

            is UXCamAITextOcclusion -> {
                // When the rule asks for AI text but the engine is missing or the feature is off,
                // only a "disabled" metric is written and nothing is masked.
                if (config.isAITextOcclusionEnabled && aiTextEngine != null) {
                    withContext(Dispatchers.Default) {
                        drawAiTextOcclusion(canvas, bitmap, occlusion)
                    }
                } else {
                    telemetry.recordStringMetric("ai_text", "disabled")
                }
            }

            is UXCamOccludeAllTextFields -> {
                // Every text field of the screen's windows, whatever its input type.
                val fields = withContext(Dispatchers.Main) {
                    request.viewRoots.map { root ->
                        val found = (root.view as? ViewGroup)?.let {
                            SensitiveFieldFinder().findSensitiveFields(it, activity.localClassName, false, true)
                        }.orEmpty()
                        val width = (root.frame.right - root.frame.left).toFloat()
                        val height = (root.frame.bottom - root.frame.top).toFloat()
                        // Each found field goes through computeViewRect like a registered view, so
                        // hidden or off-viewport fields are dropped.
                        root to found.mapNotNull { computeViewRect(RegistryEntry(it, ViewDetectionMode.AUTO, false), root, width, height) }
                    }
                }
                // Each field's window rect is mapped with the root it was found in, so offsets of
                // dialog windows are respected.
                fields.forEach { (root, rects) ->
                    rects.forEach { canvas.drawRect(it.windowRect.mapToCanvasRect(canvas, root, request, captureMethod), backgroundPaint) }
                }
            }
        }
    }

    /** Covers keyboard inset areas with a labelled placeholder; skipped for secure windows. */
    private suspend fun drawKeyboardInsets(
        canvas: Canvas,
        request: CaptureRequest,
        frame: CapturedFrame
    ) {
        try {
            // In renderFrameAsync the secure mask has already blacked out the frame, so skipping
            // here keeps a labelled placeholder from appearing on top of it.
            if ((request.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                telemetry.recordOverlaySkipped("secure_window", 0)
                return
            }
            val rectProvider = ScreenshotModule.getInstance().rectProvider
            val insetRects = withContext(Dispatchers.Main.immediate) {
                // Keyboard rects are read on the main thread, since the provider inspects views.
                rectProvider.keyboardRects(request)
            }
            if (insetRects.isEmpty()) {
                telemetry.recordOverlaySkipped("no_rects", 0)
                return
            }
            val captureMethod = frame.metadata.captureMethod
            for (rect in insetRects) {
                val adjusted = RectF(rect)
                // Each inset rect is mapped through the root whose frame contains it, or overlaps
                // it most.
                val mappedRect = adjusted.mapToCanvasRect(
                    canvas, request.viewRoots.findRootWindowForRect(adjusted), request, captureMethod
                )
                canvas.drawRect(mappedRect, placeholderPaint)
                drawKeyboardLabel(canvas, mappedRect)
            }
            // The inset count is recorded only after all placeholders are drawn; an error jumps to
            // the insets_error metric instead.
            telemetry.recordCode(insetRects.size, "insets")
        } catch (_: Exception) {
            telemetry.recordOverlaySkipped("insets_error", 0)
        }
    }

    private fun drawStateRects(
        canvas: Canvas,
        request: CaptureRequest,
        frame: CapturedFrame
    ) {
        val stateRects = screenshotStateHolder.pendingRects()
        // An empty or null list still clears the holder's state, so a stale pending flag never
        // survives a frame.
        if (stateRects.isNullOrEmpty()) {
            screenshotStateHolder.clearPendingRects()
            screenshotStateHolder.setPending(false)
            return
        }
        try {
            val captureMethod = frame.metadata.captureMethod
            stateRects.forEach { rect ->
                if (rect != null && rect.right > 0 && rect.bottom > 0) {
                    val adjusted = RectF(rect)
                    val targetRootData = request.viewRoots.findRootWindowForRect(adjusted)
                    val decorView = request.activity.window.decorView
                    val isCrossWindow =
                        targetRootData != null && targetRootData.view.rootView !== decorView.rootView
                    val mappedRect = when {
                        // Only PixelCopy rects that belong to another window go through the
                        // activity-root mapper. All other rects are mapped with the root that
                        // contains them.
                        captureMethod == "PixelCopy" && isCrossWindow -> {
                            adjusted.mapPixelCopyRect(
                                canvas, request
                            )
                        }

                        else -> adjusted.mapToCanvasRect(
                            canvas, targetRootData, request, captureMethod
                        )
                    }
                    canvas.drawRect(mappedRect, backgroundPaint)
                }
            }
        } catch (_: Exception) {
        } finally {
            // The finally block consumes the pending rects once per frame, even when drawing
            // failed part way.
            screenshotStateHolder.clearPendingRects()
            screenshotStateHolder.setPending(false)
        }
    }

    /**
     * Blurs each rect of the bitmap in place. Regions are downscaled first when the radius
     * exceeds 25. Returns false when any region could not be blurred.
     */
    private fun blurRects(
        context: Context,
        bitmap: Bitmap,
        rects: List<Rect>,
        radiusPx: Float
    ): Boolean {
        val blurredRegions = ArrayList<Pair<Rect, Bitmap>>(rects.size)
        var success = true
        try {
            rects.forEach { rect ->
                val scale = if (radiusPx > 25f) 25f / radiusPx else 1f
                // The minimum of 1 keeps createBitmap from being asked for a zero-sized bitmap
                // when a thin region is scaled down.
                val width = (rect.width() * scale).ceil().coerceAtLeast(1)
                val height = (rect.height() * scale).ceil().coerceAtLeast(1)
                val scratch = Bitmap.createBitmap(
                    width, height, Bitmap.Config.ARGB_8888
                )
                Canvas(scratch).drawBitmap(
                    bitmap,
                    rect,
                    Rect(0, 0, width, height),
                    bitmapPaint
                )
                val result = blurEngine.blur(context, scratch, radiusPx * scale, config)
                // Blurring is all-or-nothing: on the first failure every scratch bitmap is freed
                // and false is returned before anything is drawn back, so the bitmap stays
                // unblurred.
                if (!result.applied) {
                    scratch.recycle()
                    success = false
                    blurredRegions.forEach { (_, crop) ->
                        if (!crop.isRecycled) crop.recycle()
                    }
                    return false
                }
                blurredRegions += Rect(rect) to scratch
            }
            // Regions are drawn back only after all of them have blurred. Each scratch bitmap is
            // stretched back over its original rect.
            val captureCanvas = Canvas(bitmap)
            blurredRegions.forEach { (rect, crop) ->
                captureCanvas.drawBitmap(crop, Rect(0, 0, crop.width, crop.height), rect, bitmapPaint)
            }
        } catch (_: Throwable) {
            success = false
        } finally {
            // The isRecycled check keeps scratch bitmaps that were already freed on the failure
            // path from being recycled twice.
            blurredRegions.forEach { (_, crop) ->
                if (!crop.isRecycled) crop.recycle()
            }
        }
        return success
    }

    /** Paints the view-based occlusion rects, leaving out those covered by later windows. */
    private suspend fun drawComposeOcclusions(
        canvas: Canvas,
        request: CaptureRequest,
        frame: CapturedFrame,
        displaySnapshot: OcclusionSnapshot?,
        stretchTally: StretchTally
    ) {
        val captureMethod = frame.metadata.captureMethod
        // Snapshot roots are preferred. Only when neither the given snapshot nor the frame has any
        // are sensitive rects collected fresh on the main thread.
        var candidates = mergeOcclusionLists(frame, displaySnapshot)
        if (candidates == null) {
            candidates = collectComposeCandidates(request)
        }

        // These WebView rects are used only by isCoveredByLaterWindow to filter rects hidden under
        // input method windows.
        val webViewRects = try {
            collectWebViewRects(request)
        } catch (_: Throwable) {
            emptyList()
        }

        val allRectsToDraw = filterOccludedRects(candidates, request, webViewRects, captureMethod)
        if (allRectsToDraw.isEmpty()) return

        for (group in allRectsToDraw) {
            val rootData = group.rootData
            val decorView = request.activity.window.decorView
            // Groups whose root is not the activity's own window are treated as dialogs for
            // PixelCopy mapping.
            val isCustomDialog = rootData.view.rootView !== decorView.rootView
            val (rootWidth, rootHeight) = getRootWindowSize(
                request, canvas.width.toFloat(), canvas.height.toFloat()
            )

            for (rect in group.rects) {
                // Grow the rect by as much as overscroll stretch extends its screen bounds.
                val base = rect.screenRect
                val unionRect = StretchGeometry.unionStretchBounds(base, rect.stretchWindows)
                // unionStretchBounds is checked by identity, on the basis that it returns the same
                // instance when no stretch window extends the rect.
                val isStretched = unionRect !== base
                if (isStretched) stretchTally.stretchedCount++

                val resolvedRect = when {
                    isStretched -> {
                        // Adjust in window coords (same offset as rect.windowRect)
                        val eL = rect.windowRect.left - (base.left - unionRect.left)
                        // For example, a base of (100, 500, 300, 600) and a union of (100, 480,
                        // 300, 600) grow the top by 20, so a window-space top of 40 becomes 20.
                        val eT = rect.windowRect.top - (base.top - unionRect.top)
                        val eR = rect.windowRect.right + (unionRect.right - base.right)
                        val eB = rect.windowRect.bottom + (unionRect.bottom - base.bottom)
                        RectF(eL, eT, eR, eB)
                    }
                    else -> rect.windowRect
                }
                // The viewport check uses window coordinates against the activity root's size, and
                // it runs after stretching, so a stretched rect can reach back into view.
                if (isOutsideViewport(resolvedRect, rootWidth, rootHeight)) continue
                val canvasRect = when {
                    // Dialog rects under PixelCopy are mapped from the stretched screen rect,
                    // which holds absolute coordinates, rather than from the window rect.
                    captureMethod == "PixelCopy" && isCustomDialog -> unionRect.mapPixelCopyRect(
                        canvas, request
                    )

                    else -> {
                        val finalRect = resolvedRect.mapToCanvasRect(
                            canvas, rootData, request, captureMethod
                        )
                        finalRect
                    }
                }
                canvas.drawRect(canvasRect, backgroundPaint)
            }
        }
    }

    /** Paints the whole frame black when the activity window is marked secure. */
    private fun drawSecureWindowMask(canvas: Canvas, request: CaptureRequest) {
        try {
            // The mask is always black, whatever occlusionColor is configured.
            if ((request.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                canvas.drawColor(Color.BLACK)
            }
        } catch (_: Exception) {
        }
    }

    /** Paints the view and compose rects of a transition snapshot; returns how many were drawn. */
    private fun drawOcclusionShapes(
        canvas: Canvas, request: CaptureRequest, snapshot: TransitionOcclusionSnapshot
    ): Int {
        var drawn = 0

        // Each rect has its own try, so one failing rect does not stop the rest, and drawn counts
        // only the rects actually painted.
        snapshot.viewRects.forEach { coloredRect ->
            try {
                val mapped = RectF(coloredRect.rect).mapPixelCopyRect(canvas, request)
                canvas.drawRect(mapped, backgroundPaint)
                drawn++
            } catch (_: Exception) {
            }
        }

        snapshot.composeRects.forEach { rect ->
            try {
                // Both lists are mapped with the activity-root mapper, whatever capture method
                // produced the frame.
                val mapped = RectF(rect.rect).mapPixelCopyRect(canvas, request)
                canvas.drawRect(mapped, backgroundPaint)
                drawn++
            } catch (_: Exception) {
            }
        }

        return drawn
    }

    private fun drawRecordedRects(
        canvas: Canvas,
        request: CaptureRequest,
        frame: CapturedFrame,
        glGroups: List<ComposeGroup>?,
        frameSeq: Int? = null
    ) {
        try {
            if (glGroups.isNullOrEmpty()) return
            val captureMethod = frame.metadata.captureMethod
            // For every method except LegacyDraw, one mapper is built from the activity root. It
            // is null when that root is not listed, and each rect then falls back to
            // mapRectForCapture.
            val sm = if (captureMethod != "LegacyDraw") canvas.buildScaleMapper(request) else null

            val diagnostics = isDiagnosticsEnabled
            var skipped = 0
            var drawn = 0
            glGroups.forEach { group ->
                if (group.fallback) skipped++
                group.rects.forEachIndexed { rectIdx, original ->
                    val canvasRect = sm?.toCanvasRect(original)
                        ?: original.mapRectForCapture(canvas, request, captureMethod)
                    if (diagnostics) {
                        FrameLockLog.logCanvas(
                            frameSeq, group.id, rectIdx,
                            captureMethod, original, canvasRect, sm
                        )
                    }
                    canvas.drawRect(canvasRect, backgroundPaint)
                    drawn++
                }
            }
            // recordFrameStats always runs, with the group count, the fallback count and the
            // number of rects painted.
            if (skipped > 0) telemetry.recordRetryCount(skipped)
            telemetry.recordFrameStats(glGroups.size, skipped, drawn)
        } catch (_: Exception) {
        }
    }

    /**
     * Blurs the WebView areas of the frame in place and paints them solid when blurring fails.
     * When the areas can't be mapped onto the frame, the whole frame is painted instead.
     */
    private suspend fun drawWebViewFrameLock(
        canvas: Canvas,
        request: CaptureRequest,
        frame: CapturedFrame,
        webViewRects: List<Rect>
    ) {
        val frameRect = Rect(0, 0, frame.bitmap.width, frame.bitmap.height)
        val clampedRects = try {
            webViewRects.map { rect ->
                val mapped = RectF(rect).mapRectForCapture(canvas, request, frame.metadata.captureMethod)
                // Floor and ceil widen the rect to whole pixels, so partly covered pixels are
                // included; for example, 10.4 to 20.6 becomes 10 to 21. A rect that misses the
                // frame becomes empty.
                Rect(
                    mapped.left.floor(),
                    mapped.top.floor(),
                    mapped.right.ceil(),
                    mapped.bottom.ceil()
                ).apply { if (!intersect(frameRect)) setEmpty() }
            }
        } catch (_: Throwable) {
            frame.drawWholeFrameFallback()
            return
        }
        // A single empty rect sends the whole frame to the solid fallback instead of blurring the
        // others.
        if (clampedRects.size != webViewRects.size || clampedRects.any { it.isEmpty }) {
            frame.drawWholeFrameFallback()
            return
        }
        // The radius is 25 dp in pixels, for example 75 px at densityDpi 480.
        val blurRadius = dpToPx(25f, request.activity)
        val blurred = withContext(Dispatchers.Default) {
            blurRects(request.activity, frame.bitmap, clampedRects, blurRadius)
        }
        // When any region could not be blurred, all regions are painted solid, since blurRects
        // leaves the bitmap untouched on failure.
        if (!blurred) {
            clampedRects.forEach { rect ->
                canvas.drawRect(RectF(rect), backgroundPaint)
            }
        }

        telemetry.recordStringMetric(
            "webview_frame_lock_fallback",
            "webViews=${webViewRects.size}, blur=$blurred, radiusDp=25.0"
        )
    }

    private inline fun Float.floor(): Int = kotlin.math.floor(this).toInt()

    private inline fun Float.ceil(): Int = kotlin.math.ceil(this).toInt()

    /**
     * Returns the current rects of a sensitive view, or null when it is hidden, in another
     * root or outside the content area. Falls back to the last cached rects when the view
     * can't be located or has no size.
     */
    private fun computeViewRect(
        coloredRect: RegistryEntry,
        rootData: RootData,
        contentWidth: Float,
        contentHeight: Float
    ): OcclusionRectSnapshot? {
        val view = coloredRect.view
        // isShown is false when the view or any ancestor is not visible, or when the view is not
        // attached to a window.
        val isAttached = view.isShown
        val isVisible = view.visibility == View.VISIBLE
        // A view that has moved to another window is dropped here and picked up under that
        // window's own root.
        val isInSameWindow = view.rootView === rootData.view.rootView
        if (!isAttached || !isVisible || !isInSameWindow) {
            viewRectCache.remove(view)
            return null
        }
        val loc = IntArray(2)
        val windowOffset = IntArray(2)
        val rootWindow: View = rootData.view.rootView

        val width: Int
        val height: Int
        try {
            view.getLocationOnScreen(loc)
            view.getLocationInWindow(windowOffset)
            rootWindow.getLocationOnScreen(IntArray(2))

            width = view.width
            height = view.height
        } catch (throwable: Throwable) {
            val cached = viewRectCache[view]
            if (cached != null) {
                Log.d(
                    "Acme_Occlusion",
                    "[ViewBased] Using cached rect (location failure) view=${view::class.java.name} id=${System.identityHashCode(view)} cached=${cached.windowRect}"
                )
            }
            return cached
        }
        // A view with no size yet, for example before its first layout, reuses its cached rect
        // without updating it.
        val hasMeasuredSize = width > 0 && height > 0
        if (!hasMeasuredSize) {
            return viewRectCache[view]
        }
        // The viewport test uses the window-relative rect against the root's size. It is skipped
        // when the size is unknown (0).
        if (contentWidth > 0f && contentHeight > 0f) {
            val visibleInPixelCopy = RectF(
                windowOffset[0].toFloat(),
                windowOffset[1].toFloat(),
                windowOffset[0].toFloat() + width.toFloat(),
                windowOffset[1].toFloat() + height.toFloat()
            )
            val outsideViewport =
                isOutsideViewport(visibleInPixelCopy, contentWidth, contentHeight)
            if (outsideViewport) {
                viewRectCache.remove(view)
                return null
            }
        }
        // The screen rect is built from the on-screen location. It is what isCoveredByLaterWindow
        // compares against other windows' frames.
        val left = loc[0]
        val top = loc[1]
        val right = loc[0] + width
        val bottom = loc[1] + height
        val rect = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        val offRect = RectF(
            windowOffset[0].toFloat(),
            windowOffset[1].toFloat(),
            (windowOffset[0] + width).toFloat(),
            (windowOffset[1] + height).toFloat()
        )

        // The class name is only for log lines; "unknown" is used if reading it throws.
        val composed = runCatching { view::class.java.name }.getOrDefault("unknown")
        val snapshot = OcclusionRectSnapshot(
            viewId = System.identityHashCode(view),
            windowRect = offRect,
            screenRect = rect,
            source = coloredRect.source,
            viewClassName = composed,
            stretchWindows = collectScrollableRegions(view)
        )
        // Every successful read refreshes the cache used by the fallbacks above.
        viewRectCache[view] = snapshot
        return snapshot
    }

    // Returns an empty list when there are no WebViews and null when sampling throws.
    // buildOcclusionSnapshot stores either as webViewScreenBands.
    private fun sampleWebViewBands(request: CaptureRequest, stage: String): List<BandInfo>? {
        return try {
            val rects = mergeRootRects(request.viewRoots)
            if (rects.isEmpty()) return emptyList()
            val now = SystemClock.uptimeMillis()
            // Each sample is taken at the same uptime stamp and looked up in the resolver's view
            // state.
            val samples = toGeometrySamples(rects, webViewFrameLockResolver::findViewState, now)
            if (isDiagnosticsEnabled) {
                FrameLockLog.logBands(samples, stage, webViewFrameLockResolver::sampleAgent)
            }
            samples
        } catch (_: Exception) {
            null
        }
    }

    // Runs collectSensitiveRects on the main thread. Sensitive fields found under each root are
    // registered before their rects are read.
    private suspend fun collectComposeCandidates(request: CaptureRequest): List<OcclusionRootSnapshot> {
        val result = ArrayList<OcclusionRootSnapshot>()
        withContext(Dispatchers.Main.immediate) {
            result += collectSensitiveRects(request)
        }
        return result
    }

    private fun composeMovementFor(view: View, composable: List<OccludeComposable>): ComposeMovement {
        // Starts from 17 and folds in 31 × previous plus the raw float bits. Int overflow wraps,
        // and -0f and 0f give different bits.
        var verticalSignature = 17
        var horizontalSignature = 17
        composable.forEach {
            verticalSignature = 31 * verticalSignature + it.y.toRawBits()
            verticalSignature = 31 * verticalSignature + it.bottom.toRawBits()
            horizontalSignature = 31 * horizontalSignature + it.x.toRawBits()
            horizontalSignature = 31 * horizontalSignature + it.right.toRawBits()
        }

        val movement = composeMovementCache[view]
        // A view seen for the first time counts as having moved on both axes.
        if (movement == null) {
            val created = ComposeMovement(
                verticalSignature = verticalSignature,
                horizontalSignature = horizontalSignature,
                everMovedVertically = true,
                everMovedHorizontally = true,
            )
            composeMovementCache[view] = created
            return created
        }

        // The everMoved flags only ever turn true; once set, they stay set for as long as the view
        // is cached.
        if (movement.verticalSignature != verticalSignature) {
            movement.verticalSignature = verticalSignature
            movement.everMovedVertically = true
        }
        if (movement.horizontalSignature != horizontalSignature) {
            movement.horizontalSignature = horizontalSignature
            movement.everMovedHorizontally = true
        }
        return movement
    }

    // Builds at most one stretch window covering the whole compose view, treating all four edges
    // as eligible. Errors yield no windows.
    private fun computeComposeRects(
        view: View,
        composable: List<OccludeComposable>
    ): List<StretchWindowLatch> {
        return try {
            val now = SystemClock.uptimeMillis()
            val movement = composeMovementFor(view, composable)

            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            val screenRect = RectF(
                loc[0].toFloat(), loc[1].toFloat(),
                (loc[0] + view.width).toFloat(), (loc[1] + view.height).toFloat()
            )
            // Edge arrivals for the compose view are updated with every edge eligible on each
            // call.
            val arrivals = stretchCache.updateEdgeArrivals(view, true, true, now, true, true)
            val state = ScrollContainerState(
                screenRect,
                true,
                true,
                arrivals,
                true,
                true,
                movement.everMovedVertically,
                movement.everMovedHorizontally,
            )
            val stretchRect = StretchLatchFactory.buildStretchLatch(state, GeometryDefaults.current(), now, view.densityPadding())
            // Returns a list of one latch, or an empty list when the factory returns null.
            stretchRect?.let(::listOf).orEmpty()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // For example, at densityDpi 480 the factor is 480 / 160 = 3, so 25 dp becomes 75 px.
    private fun dpToPx(dp: Float, context: Context): Float =
        context.resources.displayMetrics.densityDpi.toFloat() / 160 * dp

    private fun CapturedFrame.drawWholeFrameFallback() {
        // Fills with the configured occlusion colour, unlike clearAndCopy, which uses black.
        clearFrame(bitmap, config.occlusionColor)
        telemetry.recordStringMetric(
            "webview_frame_lock_fallback",
            "wholeFrame=true, opaque=true"
        )
    }

    // Builds a new frame over the same bitmap and pool callback, adding the render time to
    // captureTimeMs. isVideoTriggered is stored as webViewFrameLockDropped.
    private fun copyWithTimestamp(
        original: CapturedFrame,
        drawTimeMs: Long,
        success: Boolean,
        isVideoTriggered: Boolean = false,
    ): CapturedFrame = CapturedFrame(
        original.bitmap,
        original.timestamp,
        original.metadata.copy(
            captureTimeMs = original.metadata.captureTimeMs + drawTimeMs,
            occlusionApplied = success,
            webViewFrameLockDropped = isVideoTriggered
        ),
        original.crossPlatformOcclusionRects,
        original.occlusionSnapshot,
        original.returnToPool
    )

    private fun drawKeyboardLabel(canvas: Canvas, rect: RectF) {
        val textWidth = textPaint.measureText("Keyboard")
        val textX = rect.centerX() - (textWidth / 2)
        // ascent is negative, so with an ascent of -15 and a descent of 4 the baseline sits at
        // centerY + 5.5, centring the glyphs vertically.
        val textY = rect.centerY() - ((textPaint.descent() + textPaint.ascent()) / 2)
        canvas.drawText("Keyboard", textX, textY, textPaint)
    }

    private fun clearAndCopy(
        original: CapturedFrame,
        drawTimeMs: Long,
    ): CapturedFrame {
        // The frame is still reported as occluded, since the whole bitmap is now black.
        clearFrame(original.bitmap, color = Color.BLACK)
        return copyWithTimestamp(original, drawTimeMs, true)
    }

    private fun clearFrame(bitmap: Bitmap, color: Int) {
        // If eraseColor throws, painting through a Canvas is tried instead. A failure there stays
        // in the discarded Result, so clearFrame never throws.
        runCatching {
            bitmap.eraseColor(color)
        }.recoverCatching {
            Canvas(bitmap).drawColor(color)
        }
    }

    // Keeps only rects not hidden under a later window, and drops groups left empty.
    private fun filterOccludedRects(
        rootCaptures: List<OcclusionRootSnapshot>,
        request: CaptureRequest,
        webViewRects: List<RectF>,
        captureMethod: String
    ): List<OcclusionRootSnapshot> {
        if (rootCaptures.isEmpty()) return emptyList()
        val activityName = request.activity::class.java.simpleName
        val allRoots = request.viewRoots
        val result = ArrayList<OcclusionRootSnapshot>()
        for (group in rootCaptures) {
            val keptRects = ArrayList<OcclusionRectSnapshot>()
            for (rect in group.rects) {
                val snapshot = isCoveredByLaterWindow(
                    rect.screenRect,
                    group.rootData,
                    allRoots,
                    webViewRects,
                    rect,
                    activityName,
                    captureMethod
                )
                if (!snapshot) keptRects.add(rect)
            }
            val kept = keptRects.takeIf { it.isNotEmpty() }
            val originalGroup = kept?.let { OcclusionRootSnapshot(group.rootData, it) }
            originalGroup?.let(result::add)
        }
        return result
    }

    /**
     * Finds the root window containing the rect's centre; otherwise the one it overlaps most,
     * and the last root when it overlaps none.
     */
    private fun List<RootData>.findRootWindowForRect(rect: RectF): RootData? {
        if (isEmpty()) return null
        val centerX = rect.centerX()
        val centerY = rect.centerY()

        // The centre is truncated to integers, and Rect.contains excludes the right and bottom
        // edges.
        val byCenter = firstOrNull { rootData ->
            rootData.frame.contains(centerX.toInt(), centerY.toInt())
        }
        if (byCenter != null) return byCenter

        var best: RootData? = null
        // Starting at -1 makes the first root the best even with no overlap, but it is returned
        // only when some overlap is positive.
        var bestOverlap = -1f
        forEach { rootData ->
            val rootWindow = rootData.frame
            val overlapWidth = (minOf(rect.right, rootWindow.right.toFloat()) -
                    maxOf(rect.left, rootWindow.left.toFloat())).coerceAtLeast(0f)
            val overlapHeight = (minOf(rect.bottom, rootWindow.bottom.toFloat()) -
                    maxOf(rect.top, rootWindow.top.toFloat())).coerceAtLeast(0f)
            val area = overlapWidth * overlapHeight
            if (area > bestOverlap) {
                bestOverlap = area
                best = rootData
            }
        }
        // For example, a rect that is fully off-screen overlaps no root and gets the last root in
        // the list.
        return if (bestOverlap > 0f) best else last()
    }

    /** Size of the activity's root window frame, or the fallback when unknown or empty. */
    private fun getRootWindowSize(request: CaptureRequest, fallbackWidth: Float, fallbackHeight: Float): Pair<Float, Float> {
        return try {
            // peekDecorView does not create a decor view; the decorView getter is used only when
            // none exists yet.
            val decor = request.activity.window.peekDecorView() ?: request.activity.window.decorView
            val matchingRoot = request.viewRoots.firstOrNull { rd ->
                rd.view.rootView == decor.rootView
            }
            val rootW: Float
            val rootH: Float
            if (matchingRoot != null) {
                val bounds = matchingRoot.frame
                rootW = (bounds.right - bounds.left).toFloat()
                rootH = (bounds.bottom - bounds.top).toFloat()
                if (rootW > 0f && rootH > 0f) Pair(rootW, rootH)
                else Pair(fallbackWidth, fallbackHeight)
            } else {
                Pair(fallbackWidth, fallbackHeight)
            }
        } catch (_: Exception) {
            Pair(fallbackWidth, fallbackHeight)
        }
    }

    private fun loadOcclusion(name: String): UXCamOcclusion? {
        return try {
            // A repository failure counts as "no rule" for that name, so the next name is tried.
            occlusionRulesRepository.find(name)
        } catch (e: Exception) {
            null
        }
    }

    /** WebView rects collected on the main thread, shifted by the activity window's origin. */
    private suspend fun collectWebViewRects(request: CaptureRequest): List<RectF> {
        val android = try {
            val rectProvider = ScreenshotModule.getInstance().rectProvider
            withContext(Dispatchers.Main.immediate) {
                rectProvider.webViewRects(request)
            }
        } catch (_: Throwable) {
            return emptyList()
        }
        return try {
            if (android.isEmpty()) return emptyList()
            val decorView = request.activity.window.decorView
            val decorRoot = request.viewRoots.firstOrNull { root ->
                root.view.rootView == decorView.rootView
            }
            // For example, with the decor window at top 63, every WebView rect moves down 63 into
            // screen space, matching the screen rects they are compared with.
            val offsetX = decorRoot?.frame?.left?.toFloat() ?: 0f
            val offsetY = decorRoot?.frame?.top?.toFloat() ?: 0f
            android.map {
                RectF(
                    it.left + offsetX, it.top + offsetY,
                    it.right + offsetX, it.bottom + offsetY
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * True when the rect is empty or an opaque window added after its own root covers at
     * least 98% of it. Over an input method window only the WebView areas count.
     */
    private fun isCoveredByLaterWindow(
        screenRect: RectF,
        myRoot: RootData,
        allRoots: List<RootData>,
        webViewRects: List<RectF>,
        occlusion: OcclusionRectSnapshot,
        activityName: String,
        captureMethod: String
    ): Boolean {
        if (screenRect.isEmpty) return true
        val ownRootView = myRoot.view.rootView
        // The position in viewRoots is taken as stacking order, so only roots after this one can
        // cover it.
        val myIndex = allRoots.indexOfFirst { it.view.rootView === ownRootView }
        // A root not in the list is never treated as covered.
        if (myIndex == -1) return false

        var myToken: IBinder? = null
        try {
            myToken = myRoot.layoutParams.token
        } catch (_: Throwable) {
        }
        var myWindowType = 0
        try {
            myWindowType = myRoot.layoutParams.type
        } catch (_: Throwable) {
        }

        for (i in (myIndex + 1) until allRoots.size) {
            val otherRoot = allRoots[i]
            // Only windows with a fully opaque colour background can hide a rect.
            if (!hasOpaqueBackground(otherRoot)) continue
            var otherWindowType = 0
            try {
                otherWindowType = otherRoot.layoutParams.type
            } catch (_: Throwable) {
            }
            // A type that could not be read stays 0 and is skipped.
            if (otherWindowType == 0) continue
            // A type 1 window covers only rects from another type 1 window.
            if (otherWindowType == 1 &&
                (myWindowType != 1 || otherRoot.view.rootView === ownRootView)
            ) {
                continue
            }

            var otherToken: IBinder? = null
            try {
                otherToken = otherRoot.layoutParams.token
            } catch (_: Throwable) {
            }
            // A missing token on either side counts as the same token.
            val sameToken = when {
                myToken == null || otherToken == null -> true
                else -> myToken === otherToken
            }

            // Under PixelCopy, only windows with the same token can filter a rect.
            if (captureMethod == "PixelCopy" && !sameToken) continue

            // Over an input method window, a rect is dropped only when one WebView rect covers at
            // least 98% of it. For example, 100x100 with a 100x98 overlap gives 0.98. Otherwise
            // the input method window never filters.
            if (isImeWindow(otherRoot)) {
                if (webViewRects.isNotEmpty()) {
                    val rectArea = screenRect.width() * screenRect.height()
                    if (rectArea > 0f) {
                        for (webViewRect in webViewRects) {
                            val overlap = RectF()
                            if (overlap.setIntersect(screenRect, webViewRect) &&
                                overlap.width() * overlap.height() / rectArea >= 0.98f
                            ) {
                                Log.d(
                                    "Acme_Occlusion",
                                    "[ViewBased] Filtered IME coverage activity=$activityName view=${occlusion.viewClassName} id=${occlusion.viewId} rect=$screenRect overlay=$webViewRects"
                                )
                                return true
                            }
                        }
                    }
                }
                continue
            }

            val wb = otherRoot.frame
            val bounds = RectF(wb)
            val overlap = RectF()
            if (!overlap.setIntersect(screenRect, bounds)) continue
            val rectArea = screenRect.width() * screenRect.height()
            if (!(rectArea > 0f)) continue
            val overlapArea = overlap.width() * overlap.height()
            val ratio = overlapArea / rectArea
            // For example, a 100x100 rect with a 100x98 overlap gives 9800 / 10000 = 0.98 and is
            // filtered; 100x97 gives 0.97 and is kept.
            if (ratio >= 0.98f) {
                Log.d(
                    "Acme_Occlusion",
                    "[ViewBased] Filtered by later root activity=$activityName view=${occlusion.viewClassName} id=${occlusion.viewId} rect=$screenRect laterWin=$wb ratio=$ratio"
                )
                return true
            }
        }
        return false
    }

    // Input method and input method dialog window types
    private fun isImeWindow(root: RootData): Boolean {
        try {
            val windowType = root.layoutParams.type
            if (windowType == 2011 || windowType == 2012) return true
        } catch (_: Throwable) {
        }
        return false
    }

    private fun hasOpaqueBackground(root: RootData): Boolean {
        // Only a ColorDrawable whose alpha is 255 counts. Any other drawable type, or no
        // background, is treated as see-through.
        val background = root.view.background ?: return false
        return (background as? ColorDrawable)?.alpha == 255
    }

    private fun isViewInRoots(view: View, roots: Collection<RootData>): Boolean {
        return try {
            // A failure while reading the view tree counts as not in the roots.
            roots.any { view.rootView === it.view.rootView }
        } catch (_: Exception) {
            false
        }
    }

    // Touching counts as outside: bottom equal to 0 or left equal to the width both return true.
    private fun isOutsideViewport(rect: RectF, width: Float, height: Float): Boolean =
        rect.bottom <= 0f || rect.top >= height || rect.right <= 0f || rect.left >= width

    /** Trimmed, non-blank names of the current screen. */
    private fun currentScreenNames(): List<String> {
        return try {
            // The injected provider is asked first, and the session screenshot only when it
            // returns null.
            val snapshot = screenStateProvider() ?: sessionScreenshotProvider() ?: return emptyList()
            // Names are trimmed and de-duplicated, so "Home " and "Home" give a single "Home".
            listOfNotNull(snapshot.screenName, snapshot.legacyScreenName)
                .mapNotNull { name -> name.trim().takeUnless { it.isBlank() } }
                .distinct()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Collects stretch windows for every scrollable ancestor of [view], based on which
     * edges each ancestor has reached.
     */
    private fun collectScrollableRegions(view: View): List<StretchWindowLatch> {
        return try {
            val scrollables = ScrollableAncestors.collectScrollableAncestors(view)
            if (scrollables.isEmpty()) return emptyList()
            val now = SystemClock.uptimeMillis()
            val stretchConfig = GeometryDefaults.current()
            val loc = IntArray(2)
            val result = ArrayList<StretchWindowLatch>()
            scrollables.forEach { sv ->
                sv.getLocationOnScreen(loc)
                // An edge is eligible when the container cannot scroll further towards it, that
                // is, when it is already at that edge.
                val upEligible = !sv.canScrollVertically(-1)
                val downEligible = !sv.canScrollVertically(1)
                val leftEligible = !sv.canScrollHorizontally(-1)
                val rightEligible = !sv.canScrollHorizontally(1)
                val containerRect = RectF(
                    loc[0].toFloat(), loc[1].toFloat(),
                    (loc[0] + sv.width).toFloat(), (loc[1] + sv.height).toFloat()
                )
                // The tracker is updated with the current eligibility, so the time an edge was
                // reached is kept across frames.
                val edgeArrivals = stretchCache.updateEdgeArrivals(
                    sv, upEligible, downEligible, now, leftEligible, rightEligible
                )
                val state = ScrollContainerState(
                    containerRect,
                    upEligible,
                    downEligible,
                    edgeArrivals,
                    leftEligible,
                    rightEligible,
                    null,
                    null,
                )
                // The container's own rect and density padding are passed in. A null latch,
                // meaning no stretch window for this container, is skipped.
                val entry = StretchLatchFactory.buildStretchLatch(state, stretchConfig, now, sv.densityPadding())
                if (entry != null) {
                    result += entry
                }
            }
            result
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // Three dp in pixels, or 0 when the resources can't be read.
    private fun View.densityPadding(): Float = try {
        resources.displayMetrics.density * 3f
    } catch (_: Throwable) {
        0f
    }

    /**
     * Maps a rect from capture coordinates to the canvas, scaled by the size of the capture
     * source. A rect that collapses after clamping keeps at least one pixel on each axis.
     */
    private fun RectF.mapToCanvasRect(
        canvas: Canvas,
        rootData: RootData?,
        request: CaptureRequest,
        captureMethod: String
    ): RectF {
        val canvasW = canvas.width.toFloat()
        val canvasH = canvas.height.toFloat()
        var sourceW: Float
        var sourceH: Float
        // PixelCopy scales from the activity root window's size.
        if (captureMethod == "PixelCopy") {
            val (rootW, rootH) = getRootWindowSize(request, canvasW, canvasH)
            sourceW = rootW
            sourceH = rootH
            // Window and canvas differ in orientation: use the canvas size
            if ((sourceW > sourceH) != (canvasW > canvasH)) {
                sourceW = canvasW
                sourceH = canvasH
            }
        } else if (captureMethod == "LegacyDraw" && request.viewRoots.isNotEmpty()) {
            var maxRight = 0
            var maxBottom = 0
            request.viewRoots.forEach { root ->
                maxRight = maxOf(maxRight, root.frame.right)
                maxBottom = maxOf(maxBottom, root.frame.bottom)
            }
            sourceW = maxRight.toFloat()
            sourceH = maxBottom.toFloat()
        } else {
            sourceW = canvasW
            sourceH = canvasH
        }
        // For example, a 1080x2400 source and a 540x1200 canvas give a scale of 0.5 on both axes.
        // A source dimension of 0 leaves that axis unscaled.
        val scaleX = if (sourceW > 0f) canvasW / sourceW else 1f
        val scaleY = if (sourceH > 0f) canvasH / sourceH else 1f

        val scaled = when (captureMethod) {
            "PixelCopy" -> RectF(left * scaleX, top * scaleY, right * scaleX, bottom * scaleY)
            "LegacyDraw" -> {
                // LegacyDraw adds the root's origin back, turning a window-relative rect into
                // source coordinates before scaling.
                val offsetX = rootData?.frame?.left?.toFloat() ?: 0f
                val offsetY = rootData?.frame?.top?.toFloat() ?: 0f
                RectF(
                    (left + offsetX) * scaleX, (top + offsetY) * scaleY,
                    (right + offsetX) * scaleX, (bottom + offsetY) * scaleY
                )
            }
            else -> RectF(left * scaleX, top * scaleY, right * scaleX, bottom * scaleY)
        }

        var mappedLeft = scaled.left.coerceIn(0f, canvasW)
        var mappedTop = scaled.top.coerceIn(0f, canvasH)
        var mappedRight = scaled.right.coerceIn(0f, canvasW)
        var mappedBottom = scaled.bottom.coerceIn(0f, canvasH)
        if (mappedRight < mappedLeft) mappedRight = mappedLeft
        if (mappedBottom < mappedTop) mappedBottom = mappedTop
        // For example, a zero-width rect at x 300 with scale 1 gets minWidth 1 and spans 299.5 to
        // 300.5, so something is always painted.
        if (mappedRight == mappedLeft || mappedBottom == mappedTop) {
            val scaledWidth = (right - left).coerceAtLeast(0f) * scaleX
            val scaledHeight = (bottom - top).coerceAtLeast(0f) * scaleY
            val minWidth = scaledWidth.coerceAtLeast(1f).coerceAtMost(canvasW)
            val minHeight = scaledHeight.coerceAtLeast(1f).coerceAtMost(canvasH)
            if (mappedRight == mappedLeft) {
                mappedLeft = (mappedLeft - minWidth / 2f).coerceIn(0f, canvasW - minWidth)
                mappedRight = mappedLeft + minWidth
            }
            if (mappedBottom == mappedTop) {
                mappedTop = (mappedTop - minHeight / 2f).coerceIn(0f, canvasH - minHeight)
                mappedBottom = mappedTop + minHeight
            }
        }
        return RectF(mappedLeft, mappedTop, mappedRight, mappedBottom)
    }

    /**
     * Maps a PixelCopy-space rect to canvas coordinates using a
     * [PixelCopyCanvasMapping] helper built from the current window layout.
     * If the mapping cannot be built, the rect is returned unchanged.
     */
    private fun RectF.mapPixelCopyRect(canvas: Canvas, request: CaptureRequest): RectF =
        canvas.buildScaleMapper(request)?.toCanvasRect(this) ?: this

    /**
     * Unified source-to-canvas coordinate mapping that matches the capture
     * method used for this frame.
     */
    private fun RectF.mapRectForCapture(canvas: Canvas, request: CaptureRequest, captureMethod: String): RectF = when (captureMethod) {
        "LegacyDraw" -> {
            // The root offset removed here is added back by mapToCanvasRect's LegacyDraw branch.
            // The net effect scales the screen rect by the extent of all roots.
            val matchingRoot = request.viewRoots.findRootWindowForRect(this)
            val localRect = when {
                matchingRoot != null -> {
                    val rootTranslation = matchingRoot.frame
                    RectF(
                        left - rootTranslation.left, top - rootTranslation.top,
                        right - rootTranslation.left, bottom - rootTranslation.top
                    )
                }
                else -> this
            }
            localRect.mapToCanvasRect(canvas, matchingRoot, request, captureMethod)
        }
        else -> mapPixelCopyRect(canvas, request)
    }

    // Returns null when the activity's root is not among the request roots. Otherwise the mapper
    // subtracts the root's origin and scales from its frame to the canvas.
    private fun Canvas.buildScaleMapper(request: CaptureRequest): PixelCopyCanvasMapping? {
        val canvasW = width.toFloat()
        val canvasH = height.toFloat()
        val decorView = request.activity.window.peekDecorView() ?: request.activity.window.decorView
        val matchingRoot = request.viewRoots.firstOrNull { root ->
            root.view.rootView == decorView.rootView
        }
        return matchingRoot?.let { root ->
            val bounds = root.frame
            val boundsWidth = (bounds.right - bounds.left).toFloat()
            val boundsHeight = (bounds.bottom - bounds.top).toFloat()
            PixelCopyCanvasMapping(
                scaleX = if (boundsWidth > 0f) canvasW / boundsWidth else 1f,
                scaleY = if (boundsHeight > 0f) canvasH / boundsHeight else 1f,
                offsetX = bounds.left.toFloat(),
                offsetY = bounds.top.toFloat(),
                canvasWidth = canvasW,
                canvasHeight = canvasH
            )
        }
    }

    /** Collects view-based occlusion roots on the main thread together with the display size. */
    suspend fun captureDisplayOcclusions(request: CaptureRequest): OcclusionSnapshot {
        val rects = collectComposeCandidates(request)
        // The content size is the display's size, not the root window's, unlike the viewport
        // checks, which use root frames.
        val metrics = request.activity.resources.displayMetrics
        val contentW = metrics.widthPixels.toFloat()
        val contentH = metrics.heightPixels.toFloat()
        return OcclusionSnapshot(
            roots = rects,
            contentWidth = contentW,
            contentHeight = contentH
        )
    }

    /** Collects the rects of registered sensitive views for each root window. */
    fun collectSensitiveRects(request: CaptureRequest): List<OcclusionRootSnapshot> {
        val result = ArrayList<OcclusionRootSnapshot>()
        for (rootData in request.viewRoots) {
            try {
                // A root that throws is skipped while the others are kept. The root frame size is
                // the content area used for the viewport check. The password, card and one-time-code
                // fields found under the root join its registered views.
                val root = SensitiveRoot(rootData.view.rootView)
                (root.rootView as? ViewGroup)?.let {
                    sensitiveViewRegistry.registerAutoViews(root, SensitiveFieldFinder().findSensitiveFields(it, request.activity.javaClass.simpleName, false, false))
                }
                val sensitive = sensitiveViewRegistry.entriesFor(root)
                // Roots with no registered or found views add no group.
                if (sensitive.isEmpty()) continue

                val rootSize = rootData.frame
                val maxWidth = (rootSize.right - rootSize.left).toFloat()
                val maxHeight = (rootSize.bottom - rootSize.top).toFloat()

                val collected = ArrayList<OcclusionRectSnapshot>()
                for (entry in sensitive) {
                    val rect = computeViewRect(entry, rootData, maxWidth, maxHeight)
                    rect?.let { collected += it }
                }
                if (collected.isNotEmpty()) {
                    result += OcclusionRootSnapshot(rootData, collected)
                }
            } catch (_: Exception) {
            }
        }
        return result
    }

    /** Draws a stretch-aware occlusion rect onto the canvas. */
    fun drawStretchedRect(
        canvas: Canvas,
        request: CaptureRequest,
        captureMethod: String,
        baseDecorView: View,
        rootWidth: Float,
        rootHeight: Float,
        sourceView: View?,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        parentX: Float,
        parentY: Float,
        inDialog: Boolean,
        stretchWindows: List<StretchWindowLatch> = emptyList(),
        stretchTally: StretchTally = StretchTally()
    ) {
        // A source view that is in none of the request roots means nothing is drawn. A null source
        // view leaves sourceRootData null.
        val sourceRootData = sourceView?.let { view ->
            request.viewRoots.firstOrNull { rd -> view.rootView == rd.view.rootView }
        } ?: if (sourceView != null) return else null
        // A dialog rect without its view cannot be placed in its window, so it is skipped.
        if (inDialog && sourceView == null) return
        val rootWindowMismatch =
            sourceRootData != null && sourceRootData.view.rootView !== baseDecorView.rootView

        val positionOffsetRect: RectF
        val screenRect = RectF(left + parentX, top + parentY, right + parentX, bottom + parentY)
        val finalRect = StretchGeometry.unionStretchBounds(screenRect, stretchWindows)
        val leftDiff = screenRect.left - finalRect.left
        val topDiff = screenRect.top - finalRect.top
        val rightDiff = finalRect.right - screenRect.right
        val bottomDiff = finalRect.bottom - screenRect.bottom
        // Counted by identity, on the basis that the union returns the same instance when no
        // window extends it.
        if (finalRect !== screenRect) stretchTally.stretchedCount++

        if (inDialog && !rootWindowMismatch) {
            // Dialog content: make the stretched screen rect relative to its own window
            val offsetX = sourceRootData?.frame?.left?.toFloat() ?: 0f
            val offsetY = sourceRootData?.frame?.top?.toFloat() ?: 0f
            positionOffsetRect = RectF(
                finalRect.left - offsetX, finalRect.top - offsetY,
                finalRect.right - offsetX, finalRect.bottom - offsetY
            )
        } else {
            // For example, local bounds of (20, 40, 120, 90) with a stretch that grows the top by
            // 10 become (20, 30, 120, 90).
            positionOffsetRect = RectF(
                left - leftDiff, top - topDiff, right + rightDiff, bottom + bottomDiff
            )
        }

        // The viewport check uses the activity root size, even for dialog rects made relative to
        // their own window.
        if (isOutsideViewport(positionOffsetRect, rootWidth, rootHeight)) return

        // PixelCopy rects from another window are mapped from the absolute stretched rect through
        // the activity-root mapper.
        val canvasRect = if (captureMethod == "PixelCopy" && rootWindowMismatch) {
            finalRect.mapPixelCopyRect(canvas, request)
        } else {
            positionOffsetRect.mapToCanvasRect(canvas, sourceRootData, request, captureMethod)
        }
        canvas.drawRect(canvasRect, backgroundPaint)
    }

    /** Applies the occlusions to the frame's bitmap off the main thread. */
    suspend fun renderFrameAsync(
        frame: CapturedFrame,
        request: CaptureRequest,
        gate: OcclusionGate,
        isVideoTriggered: Boolean
    ): CapturedFrame = withContext(Dispatchers.Default) {
        // The elapsed time covers every layer and is added to the frame's capture time.
        val startedAt = SystemClock.uptimeMillis()
        try {
            val canvas = Canvas(frame.bitmap)
            // A rule for the current screen replaces every other layer, including the
            // secure-window mask, unless it covers text fields or is an AI-text rule that can't
            // run. The first name in screen, legacy screen name order that has a rule wins.
            val screenOcclusion = currentScreenNames().firstNotNullOfOrNull { loadOcclusion(it) }
            if (screenOcclusion != null) {
                drawUxcamOcclusion(canvas, frame.bitmap, screenOcclusion, request.activity, request, frame.metadata.captureMethod)
            }
            if (screenOcclusion == null || screenOcclusion is UXCamOccludeAllTextFields || (screenOcclusion is UXCamAITextOcclusion &&
                    !(config.isAITextOcclusionEnabled && aiTextEngine != null))) {
                // Here the secure mask comes first, so the later layers still paint their rects
                // over the black frame.
                drawSecureWindowMask(canvas, request)
                drawStateRects(canvas, request, frame)
                drawViewRects(canvas, request, frame)
                val stretchTally = StretchTally()
                // Compose rects recorded in the frame's own snapshot are used when present;
                // otherwise the repository is read live.
                drawWebViewOcclusions(
                    canvas, request, frame,
                    frame.occlusionSnapshot?.composeRects, stretchTally
                )
                drawComposeOcclusions(canvas, request, frame, gate.displaySnapshot, stretchTally)
                // gate.glGroups are drawn here without the new-pipeline flag check that
                // renderOcclusions applies.
                drawRecordedRects(canvas, request, frame, gate.glGroups)
                gate.transitionSnapshot?.let { drawOcclusionShapes(canvas, request, it) }
                gate.frameLockedWebViewRects?.takeIf { it.isNotEmpty() }?.let {
                    drawWebViewFrameLock(canvas, request, frame, it)
                }
                drawKeyboardInsets(canvas, request, frame)
            }
            copyWithTimestamp(frame, SystemClock.uptimeMillis() - startedAt, true, isVideoTriggered)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any other failure blacks out the frame and reports it as occluded.
            clearAndCopy(frame, SystemClock.uptimeMillis() - startedAt)
        }
    }

    // Reads views on the calling thread without switching dispatcher, unlike
    // captureDisplayOcclusions, which moves to the main thread.
    fun buildOcclusionSnapshot(
        request: CaptureRequest,
        drawTimeCloseRects: List<RectF>? = null,
        allowMarkerDrawWebViews: Boolean = false
    ): OcclusionSnapshot {
        val rects = collectSensitiveRects(request)
        val metrics = request.activity.resources.displayMetrics
        val contentW = metrics.widthPixels.toFloat()
        val contentH = metrics.heightPixels.toFloat()
        // Compose rects are recorded only when the caller allows marker-draw WebViews; otherwise
        // rendering later reads the repository live.
        val markerDrawRects = when {
            !allowMarkerDrawWebViews -> null
            else -> collectComposeOccludes(request, contentW, contentH)
        }
        // Bands are sampled only under the marker flag. The stage label tells whether sampling
        // happened at marker draw or in onPreDraw.
        val markerSamples = when {
            !FeatureFlags.isEnabled("marker_based_occlusion") -> null
            else -> sampleWebViewBands(
                request,
                if (allowMarkerDrawWebViews) "marker-draw" else "onPreDraw"
            )
        }
        return OcclusionSnapshot(
            roots = rects,
            composeRects = markerDrawRects,
            contentWidth = contentW,
            contentHeight = contentH,
            webViewScreenBands = markerSamples
        )
    }
}
