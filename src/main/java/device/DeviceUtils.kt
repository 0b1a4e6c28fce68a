package device

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.provider.Settings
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

    /** "tablet" for a tablet-sized screen, else "phone", as the verify request reports the device. */
    @JvmStatic
    fun getDeviceType(context: Context): String = if (isTablet(context)) "tablet" else "phone"

    /** The device's id as the SDK reports it to its backend: Android's per-app device id. */
    @JvmStatic
    fun generateUniqueId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
