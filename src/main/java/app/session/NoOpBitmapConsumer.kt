/*
 * Bitmap callback that ignores any bitmap it receives.
 */
package app.session

import android.graphics.Bitmap

object NoOpBitmapConsumer : Function1<Bitmap, Unit> {
    override fun invoke(it: Bitmap) {}
}
