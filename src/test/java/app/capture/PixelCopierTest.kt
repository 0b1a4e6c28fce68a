package app.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PixelCopierTest {
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun copiesTheWindowOfAShownActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLUE)
            addView(View(activity).apply { setBackgroundColor(Color.RED) }, FrameLayout.LayoutParams(50, 50))
        }
        activity.setContentView(content)
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val source = PixelCopySource.WindowSource(activity.window, Rect(0, 0, decor.width, decor.height))

        val copier = PixelCopier(Handler(Looper.getMainLooper()))
        val copy = CoroutineScope(Dispatchers.Unconfined).async {
            copier.copyWithRetries(source, decor.width, decor.height, null, PixelCopyPolicy(timeoutMs = 1000))
        }
        shadowOf(Looper.getMainLooper()).idle()

        val bitmap = (copy.getCompleted() as CaptureResult.Success).bitmap
        val location = IntArray(2).also(content::getLocationInWindow)
        assertEquals(Color.RED, bitmap.getPixel(location[0] + 10, location[1] + 10))
        assertEquals(Color.BLUE, bitmap.getPixel(location[0] + 60, location[1] + 60))
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.config)
    }
}
