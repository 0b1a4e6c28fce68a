/*
 * Pairs a document rect with its translated, projected and nullable clipped screen rects.
 */
package app.capture

import android.graphics.RectF

data class WebViewProjectedRect(
    val documentRect: RectF,
    val translatedScreenRect: RectF,
    val projectedScreenRect: RectF,
    val clippedScreenRect: RectF?,
    val stretched: Boolean
)
