/*
 * Shared helpers for copying window layout params and measuring a view's rectangle on screen.
 */
package com.uxcam.screenaction.utils

import android.graphics.Rect
import android.view.View
import android.view.WindowManager

internal fun WindowManager.LayoutParams.copy(): WindowManager.LayoutParams =
        WindowManager.LayoutParams().apply { copyFrom(this@copy) }

fun View.rectOnScreen(): Rect {
    val location = IntArray(2)
    getLocationOnScreen(location)
    val left = location[0]
    val top = location[1]
    // For a location of (10, 20) and a size of 100x50, the result is Rect(10, 20, 110, 70).
    return Rect(left, top, left + width, top + height)
}
