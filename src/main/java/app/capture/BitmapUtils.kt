package app.capture

import android.graphics.Bitmap

/**
 * Recycles a bitmap if it is not already recycled.
 * If a callback is provided, the bitmap is passed to it instead of being recycled directly
 * (allowing for pooling/reuse).
 *
 * @param onReclaim Optional callback to handle the bitmap (e.g., return to pool).
 */
fun Bitmap.recycleBitmap(onReclaim: ((Bitmap) -> Unit)?) {
    // A recycled bitmap is never passed to onReclaim, so a pool never receives an unusable one.
    if (isRecycled) {
        return
    }
    // With a callback, the bitmap is not recycled here; the callback takes ownership.
    if (onReclaim != null) {
        onReclaim(this)
    } else {
        recycle()
    }
}
