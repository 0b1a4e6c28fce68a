package app.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import app.privacy.WebViewOcclusionScanner
import app.screenshot.OcclusionRemoteConfig
import app.screenshot.ScreenshotModule
import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the occlusion side of a capture request: a [CaptureStrategy] whose prepareRequest, run on
 * the main thread just before the pixels are taken, starts the WebView page agents and snapshots
 * the views to mask, and which can also capture a frame by drawing the request's views.
 */
class ViewOcclusionCoordinator internal constructor(
    private val renderer: OcclusionRenderer?,
    private val eventSink: CaptureReporter,
    private val remoteConfig: OcclusionRemoteConfig,
    @Suppress("UNUSED_PARAMETER") licenseKey: String?,
    private val scanner: WebViewOcclusionScanner?,
) {
    /** Null without a renderer; [allowMarkerDrawWebViews] lets the snapshot read marker-time compose rects. */
    fun createPipeline(allowMarkerDrawWebViews: Boolean): CaptureStrategy? =
        renderer?.let { Pipeline(it, allowMarkerDrawWebViews) }

    private inner class Pipeline(
        private val renderer: OcclusionRenderer,
        private val allowMarkerDrawWebViews: Boolean,
    ) : CaptureStrategy {

        override fun prepareRequest(captureRequest: CaptureRequest): OcclusionSnapshot {
            if (scanner != null && !remoteConfig.isKillSwitched) {
                val occludeAll = captureRequest.occludesAllTextFields()
                captureRequest.viewRoots.forEach { scanner.scanRootView(captureRequest.activity, it.view, occludeAll) }
            }
            return renderer.buildOcclusionSnapshot(captureRequest, null, allowMarkerDrawWebViews)
        }

        override suspend fun captureFrame(captureRequest: CaptureRequest): Any? = drawFrame(captureRequest)

        override suspend fun captureFrameOrNull(captureRequest: CaptureRequest): Any? =
            try {
                drawFrame(captureRequest)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                eventSink.recordCaptureFailure(CaptureMode.LEGACY_DRAW, e, false)
                null
            }

        /** The request's windows drawn from their views, with the occlusion snapshot taken alongside. */
        private suspend fun drawFrame(request: CaptureRequest): CapturedFrame = withContext(Dispatchers.Main) {
            val started = SystemClock.uptimeMillis()
            val bitmap = Bitmap.createBitmap(
                request.requirements.width, request.requirements.height, request.requirements.config
            )
            val snapshot = prepareRequest(request)
            drawViewRoots(request, bitmap)
            CapturedFrame(
                bitmap = bitmap,
                metadata = FrameMetadata(
                    captureMethod = LEGACY_DRAW_METHOD,
                    captureTimeMs = SystemClock.uptimeMillis() - started,
                    screenDensity = request.activity.resources.displayMetrics.density,
                    orientation = request.activity.resources.configuration.orientation,
                ),
                occlusionSnapshot = snapshot,
            )
        }
    }
}

/** Capture method name the renderer maps rects for when the views were drawn. */
internal const val LEGACY_DRAW_METHOD = "LegacyDraw"

/**
 * Draws every root window of [request] into [bitmap] at its place on screen, bottom window first,
 * scaled so the union of the windows fills the bitmap. Main thread.
 */
internal fun drawViewRoots(request: CaptureRequest, bitmap: Bitmap) {
    val roots = request.viewRoots
    val width = roots.maxOfOrNull { it.frame.right } ?: return
    val height = roots.maxOfOrNull { it.frame.bottom } ?: return
    if (width <= 0 || height <= 0) return
    val canvas = Canvas(bitmap)
    canvas.scale(bitmap.width.toFloat() / width, bitmap.height.toFloat() / height)
    for (root in roots) {
        val saved = canvas.save()
        canvas.translate(root.frame.left.toFloat(), root.frame.top.toFloat())
        root.view.draw(canvas)
        canvas.restoreToCount(saved)
    }
}

/** Whether a screen of [this] request has an occlusion that masks all its text fields. */
internal fun CaptureRequest.occludesAllTextFields(): Boolean {
    val rules = ScreenshotModule.getInstance().occlusionRulesRepository
    return getNonBlankNames().any { rules.find(it) is UXCamOccludeAllTextFields }
}
