package app.capture

import android.graphics.Bitmap

/**
 * Size and config of the bitmap a capture draws into. FACTORY() is the default of a request
 * built from a window set: no size given yet (0 x 0), ARGB_8888.
 */
data class ResourceRequirements(
    val width: Int,
    val height: Int,
    val config: Bitmap.Config
) {
    companion object FACTORY {
        operator fun invoke(): ResourceRequirements = ResourceRequirements(0, 0, Bitmap.Config.ARGB_8888)
    }
}
