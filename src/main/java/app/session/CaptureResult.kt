/*
 * Bundles a captured bitmap with its view roots, capture method and return-to-pool callback.
 */
package app.session

import android.graphics.Bitmap

data class CaptureResult(
    val bitmap: Bitmap,
    val viewRoots: List<*>,
    val captureMethod: String,
    val returnToPool: ((Bitmap) -> Unit)?
)
