package capture2

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import app.capture.CaptureRequest
import app.capture.CaptureWindow
import app.capture.OcclusionRootSnapshot
import app.capture.PixelCopySource
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import roots.RootData

class OverlayCaptureRenderer {
    /** Grows the given size to cover the activity's decor view, once that view has been laid out. */
    private suspend fun measureDecorSize(request: CaptureRequest, width: Int, height: Int): Pair<Int, Int> {
        var maxWidth = width
        var maxHeight = height
        withContext(Dispatchers.Main) {
            // peekDecorView returns null before the decor view exists; reading decorView then
            // creates it.
            val decorView = request.activity.window.peekDecorView() ?: request.activity.window.decorView
            // A view not yet laid out reports zero size, so the given size is kept; sizes only
            // ever grow.
            if (decorView.width > 0 && decorView.height > 0) {
                maxWidth = max(maxWidth, decorView.width)
                maxHeight = max(maxHeight, decorView.height)
            }
        }
        return maxWidth to maxHeight
    }

    private suspend fun readWindowCopyInput(
        rootData: RootData,
        window: CaptureWindow,
        request: CaptureRequest
    ): OverlayWindowCopyInput =
        withContext(Dispatchers.Main) {
            val view = rootData.view
            val source = resolvePixelCopySource(view, window.layoutParams)
            // A view-backed source is copied from the view's own area in its window.
            val contentRect =
                if (source is PixelCopySource.ViewSource) {
                    val location = IntArray(2)
                    view.getLocationInWindow(location)
                    Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
                } else {
                    window.bounds
                }
            // Occlusion roots are only snapshotted when there is a source to copy from; otherwise
            // this is null.
            val occlusionRoots = if (source != null) snapshotOcclusionRoots(request, window) else null
            OverlayWindowCopyInput(source, contentRect, view.width, view.height, occlusionRoots)
        }

    private suspend fun drawWindow(
        request: CaptureRequest,
        window: CaptureWindow,
        canvas: Canvas,
        left: Float,
        scaleX: Float,
        top: Float,
        scaleY: Float,
        width: Int,
        height: Int
    ): OcclusionRootSnapshot =
        withContext(Dispatchers.Main) {
            // Taken on the main thread before the window is drawn.
            val occlusionRoots = snapshotOcclusionRoots(request, window)
            val saveCount = canvas.save()
            try {
                // Translation is applied before scaling, so the offset is scaled here: left 10 at
                // scaleX 0.5 moves 5 pixels.
                canvas.translate(left * scaleX, top * scaleY)
                canvas.scale(scaleX, scaleY)
                // Set after scaling, so the clip is in unscaled view units.
                canvas.clipRect(0, 0, width, height)
                window.root.view.draw(canvas)
            } finally {
                // Undoes the translate, scale and clip even when draw throws.
                canvas.restoreToCount(saveCount)
            }
            occlusionRoots
        }

    private suspend fun measureScreenBounds(view: View, width: Int, height: Int): Rect {
        var screenX = 0
        var screenY = 0
        var measuredWidth = width
        var measuredHeight = height
        withContext(Dispatchers.Main) {
            // Measuring may fail on a view that is being torn down; the previous values are kept then.
            try {
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                screenX = location[0]
                screenY = location[1]
                if (view.width > 0 && view.height > 0) {
                    measuredWidth = view.width
                    measuredHeight = view.height
                }
            } catch (e: Exception) {
            }
        }
        // Location (20, 40) with size 100×50 gives Rect(20, 40, 120, 90).
        return Rect(screenX, screenY, screenX + measuredWidth, screenY + measuredHeight)
    }

    /**
     * The root view is looked up and read on the main thread.
     */
    private suspend fun findRootViewAndTarget(request: CaptureRequest) =
        withContext(Dispatchers.Main) {
            val view = findRootView(request)
            view to captureTargetFor(request, view)
        }

    private suspend fun findTargetAndWindowToken(request: CaptureRequest) =
        withContext(Dispatchers.Main) {
            val view = findRootView(request)
            captureTargetFor(request, view) to view.windowToken
        }
}
