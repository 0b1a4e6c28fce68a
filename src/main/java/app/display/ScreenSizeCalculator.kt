package app.display

import android.content.Context
import android.graphics.Rect
import device.DeviceUtils

/** The video frame size: the screen's size, put into realDimensions, scaled by scale. */
object ScreenSizeCalculator {
    class SizeInfo(val width: Int, val height: Int)

    fun calculate(context: Context, realDimensions: Rect, scale: Float): SizeInfo {
        val size = DeviceUtils.getScreenSize(context)
        realDimensions.set(0, 0, size.x, size.y)
        return SizeInfo((size.x * scale).toInt(), (size.y * scale).toInt())
    }
}
