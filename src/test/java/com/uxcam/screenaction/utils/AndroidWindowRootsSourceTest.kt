package com.uxcam.screenaction.utils

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidWindowRootsSourceTest {
    @Test
    fun listsTheActivityAndDialogRootsOnceEach() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = Dialog(activity).apply { setContentView(TextView(activity)); show() }
        shadowOf(Looper.getMainLooper()).idle()

        val roots = AndroidWindowRootsSource().getRootViews(activity)

        val decor = activity.window.decorView
        assertEquals(listOf(decor, dialog.window!!.decorView), roots.map { it.view }.distinct())
        assertEquals(2, roots.size)
        val activityRoot = roots.first { it.view === decor }
        assertEquals(decor.width, activityRoot.frame.width())
        assertEquals(activity.window.attributes.type, activityRoot.layoutParams.type)
    }
}
