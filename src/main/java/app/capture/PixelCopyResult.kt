/*
 * Wraps a PixelCopy code; success also requires that no exception was captured.
 */
package app.capture

import android.view.PixelCopy

data class PixelCopyResult(
    val code: Int,
    val error: Exception? = null
) {
    val isSuccess: Boolean
        get() = code == PixelCopy.SUCCESS && error == null
}
