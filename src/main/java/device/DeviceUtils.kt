package device

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.WindowManager

object DeviceUtils {
    /** A large or extra-large screen layout counts as a tablet. */
    @JvmStatic
    fun isTablet(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

    /** The display's full size in pixels, system bars included. */
    @JvmStatic
    fun getScreenSize(context: Context): Point {
        val bounds = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).maximumWindowMetrics.bounds
        return Point(bounds.width(), bounds.height())
    }
}
