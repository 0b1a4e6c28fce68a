/*
 * Groups an optional pixel-copy source and source rectangle with output size and an optional
 * occlusion root snapshot.
 */
package capture2

import android.graphics.Rect
import app.capture.OcclusionRootSnapshot
import app.capture.PixelCopySource

internal data class OverlayWindowCopyInput(
    val source: PixelCopySource?,
    val sourceRect: Rect?,
    val width: Int,
    val height: Int,
    val frameAlignedOcclusionRoot: OcclusionRootSnapshot?,
)
