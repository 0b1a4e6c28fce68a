/*
 * Snapshots a Flutter surface view's UI into a new immutable ARGB_8888 bitmap and returns null for
 * any other SurfaceView.
 */
package capture2

import android.graphics.Bitmap
import android.view.SurfaceView
import io.flutter.embedding.android.FlutterSurfaceView
import kotlinx.coroutines.CoroutineScope

internal class SurfaceViewSnapshotLambda(
    @JvmField val view: SurfaceView
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        return try {
            if (view is FlutterSurfaceView) {
                // Returns null if no renderer is attached, it isn't displaying Flutter UI, or it
                // has no bitmap.
                view.getAttachedRenderer()?.takeIf { it.isDisplayingFlutterUi }?.bitmap?.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                null
            }
        } catch (_: Exception) {
            // Any exception during the snapshot becomes null instead of propagating.
            null
        }
    }
}
