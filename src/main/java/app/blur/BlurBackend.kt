package app.blur

import android.content.Context
import android.graphics.Bitmap

/**
 * One way of blurring a bitmap in place. BlurProcessor tries them in order.
 */
interface BlurBackend {
    fun name(): String

    fun isSupported(): Boolean

    /**
     * The largest radius apply accepts; larger ones are blurred on a downscaled copy.
     */
    fun maxRadius(): Float

    fun apply(context: Context, bitmap: Bitmap, radius: Float): Boolean
}
