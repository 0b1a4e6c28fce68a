/*
 * Function value that recycles a bitmap, which must not be used afterward.
 */
package capture2

import android.graphics.Bitmap

internal object BitmapRecycler : (Bitmap) -> Unit {
    fun recycleBitmap(bitmap: Bitmap) {
        bitmap.recycle()
    }

    override fun invoke(bitmap: Bitmap) {
        recycleBitmap(bitmap)
    }
}
