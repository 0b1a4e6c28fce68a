package app.screenshot

import android.content.Context

/** The size of the display in pixels, read from the context's display metrics on each call. */
class DisplayInfo(private val context: Context) {
    fun getWidth(): Int = context.resources.displayMetrics.widthPixels

    fun getHeight(): Int = context.resources.displayMetrics.heightPixels
}
