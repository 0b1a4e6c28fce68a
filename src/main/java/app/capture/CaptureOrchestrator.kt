package app.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import app.privacy.WebViewOcclusionScanner
import app.screenshot.OcclusionRemoteConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The capture core. [capture] takes the request's windows into a pooled bitmap, with PixelCopy of
 * the activity window (other windows drawn from their views on top) or by drawing all views,
 * resolves which WebView content the frame shows from its frame-lock marker, and masks the frame
 * through the occlusion renderer.
 */
class CaptureOrchestrator internal constructor(
    @Suppress("UNUSED_PARAMETER") resolver: CaptureConfigResolver,
    private val selector: CaptureStrategySelector,
    private val session: FrameCaptureSession,
    private val telemetry: CaptureReporter,
    private val config: OrchestratorConfig,
    private val renderer: OcclusionRenderer?,
    private val eventSink: CaptureReporter,
    private val remoteConfig: OcclusionRemoteConfig,
    @Suppress("UNUSED_PARAMETER") licenseKey: String?,
    private val scanner: WebViewOcclusionScanner?,
    private val frameSync: FrameSyncManager?,
) {
    private val pixelCopier by lazy { PixelCopier(Handler(Looper.getMainLooper())) }
    private val frameLockResolver by lazy { FrameLockResolver.create(telemetry) }

    suspend fun capture(request: CaptureRequest): Result<CapturedFrame> {
        telemetry.recordCaptureStart()
        val started = SystemClock.uptimeMillis()
        val mode = selector.select()
        var bitmap: Bitmap? = null
        return try {
            val decor = withContext(Dispatchers.Main) {
                request.activity.window.peekDecorView()?.also { decor ->
                    if (frameSync != null && decor is ViewGroup) frameSync.attachOverlay(decor)
                }
            } ?: throw IllegalStateException("The activity window has no decor view")
            val target = session.resolveFrame(request.requirements)
            bitmap = target
            val strategy = request.occlusionSnapshotProvider
            val snapshot: OcclusionSnapshot?
            val method: String
            if (mode == CaptureMode.PIXEL_COPY) {
                snapshot = withContext(Dispatchers.Main) { strategy?.prepareRequest(request) }
                // A copy still pending on cancellation may write into the bitmap, so it is not reused.
                bitmap = null
                val copied = copyWindow(request, decor, target)
                bitmap = target
                selector.onCaptured(mode, copied)
                if (!copied) {
                    // A copy that timed out may still write into the bitmap, so it is not reused.
                    bitmap = null
                    throw IllegalStateException("PixelCopy of the activity window failed")
                }
                withContext(Dispatchers.Main) { drawOtherWindows(request, decor, target) }
                method = PIXEL_COPY_METHOD
            } else {
                snapshot = withContext(Dispatchers.Main) {
                    strategy?.prepareRequest(request).also { drawViewRoots(request, target) }
                }
                method = LEGACY_DRAW_METHOD
            }
            val pixelsReadyAt = SystemClock.uptimeMillis()
            val frame = CapturedFrame(
                bitmap = target,
                metadata = FrameMetadata(
                    captureMethod = method,
                    captureTimeMs = pixelsReadyAt - started,
                    screenDensity = request.activity.resources.displayMetrics.density,
                    orientation = request.activity.resources.configuration.orientation,
                ),
                occlusionSnapshot = snapshot,
                returnToPool = session.bitmapCallback,
            )
            bitmap = null
            telemetry.recordDuration(pixelsReadyAt - started, mode)
            eventSink.recordSuccess(true)
            Result.success(mask(frame, request, mode, decor, pixelsReadyAt))
        } catch (e: CancellationException) {
            bitmap?.let(session.bitmapCallback)
            throw e
        } catch (e: Exception) {
            bitmap?.let(session.bitmapCallback)
            eventSink.recordCaptureFailure(mode, e, false)
            Result.failure(e)
        }
    }

    /** Applies the occlusions; the frame lock decides which WebView content is covered. */
    private suspend fun mask(
        frame: CapturedFrame,
        request: CaptureRequest,
        mode: CaptureMode,
        decor: View,
        pixelsReadyAt: Long,
    ): CapturedFrame {
        val renderer = renderer ?: return frame
        if (!config.enableOcclusionProcessing) return frame
        val newPipeline = FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled")
        val lock = if (newPipeline && FeatureFlags.isEnabled("marker_based_occlusion")) {
            // Without a marker (view drawing, kill switch) the resolver fails closed.
            val resolved = if (frameSync != null && mode.hasFrameMarker() && !remoteConfig.isKillSwitched) {
                frameSync.resolveFrame(frame.bitmap, decor.width, decor.height, pixelsReadyAt)
            } else {
                null
            }
            frameLockResolver.resolve(resolved, frame.occlusionSnapshot)
        } else {
            null
        }
        val webViewGroups = lock?.rects ?: scanner?.scanViews(
            request.activity, request.viewRoots.map { it.view }, request.occludesAllTextFields(), SCAN_TIMEOUT_MS
        )
        if (lock?.coverWholeFrame == true) frame.bitmap.eraseColor(Color.BLACK)
        val gate = OcclusionGate(
            displaySnapshot = frame.occlusionSnapshot,
            glGroups = webViewGroups,
            transitionSnapshot = request.transitionOcclusionSnapshot,
            frameLockedWebViewRects = lock?.coverRects,
        )
        return renderer.renderFrameAsync(frame, request, gate, lock?.failure != null)
    }

    /** PixelCopy of the activity window into [bitmap]; false on failure or after the timeout. */
    private suspend fun copyWindow(request: CaptureRequest, decor: View, bitmap: Bitmap): Boolean =
        withTimeoutOrNull(config.overlayPixelCopyTimeoutMs) {
            suspendCancellableCoroutine { cont ->
                val source = PixelCopySource.WindowSource(request.activity.window, Rect(0, 0, decor.width, decor.height))
                pixelCopier.requestCopy(source, bitmap) { result ->
                    if (!result.isSuccess) telemetry.recordCode(result.code, "pixel_copy")
                    if (cont.isActive) cont.resume(result.isSuccess)
                }
            }
        } ?: false

    /** Draws the request's windows other than the activity's (dialogs, popups) over the copy. */
    private fun drawOtherWindows(request: CaptureRequest, decor: View, bitmap: Bitmap) {
        val base = request.viewRoots.firstOrNull { it.view.rootView === decor.rootView }?.frame ?: return
        if (base.width() <= 0 || base.height() <= 0) return
        val canvas = Canvas(bitmap)
        canvas.scale(bitmap.width.toFloat() / base.width(), bitmap.height.toFloat() / base.height())
        for (root in request.viewRoots) {
            if (root.view.rootView === decor.rootView) continue
            val saved = canvas.save()
            canvas.translate((root.frame.left - base.left).toFloat(), (root.frame.top - base.top).toFloat())
            root.view.draw(canvas)
            canvas.restoreToCount(saved)
        }
    }

    private companion object {
        const val PIXEL_COPY_METHOD = "PixelCopy"
        const val SCAN_TIMEOUT_MS = 400L
    }
}
