package app.session

import android.graphics.Bitmap

/**
 * Ignores the bitmap it is given.
 */
internal object BitmapNoOp : Function1<Bitmap, Unit> {
    /**
     * The bitmap is neither read nor recycled here.
     */
    override fun invoke(it: Bitmap) { }
}
