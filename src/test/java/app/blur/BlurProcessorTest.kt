package app.blur

import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import app.capture.OcclusionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlurProcessorTest {
    /** Left half black, right half white. */
    private fun edge(): Bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until width) for (y in 0 until height) setPixel(x, y, if (x < 20) Color.BLACK else Color.WHITE)
    }

    @Test
    fun cpuFallbackSoftensAnEdgeAndDownscalesLargeRadii() {
        val context = RuntimeEnvironment.getApplication()
        val noGpu = OcclusionConfig(isGPUBlurEnabled = false)

        val small = edge()
        val result = BlurProcessor().blur(context, small, 4f, noGpu)
        assertEquals(BlurResult(true, "CPU", 1f), result)
        val nearEdge = Color.red(small.getPixel(19, 10))
        assertTrue("pixel beside the edge is grey, was $nearEdge", nearEdge in 20..235)
        assertEquals(Color.BLACK, small.getPixel(0, 10))

        // Radius 50 exceeds the CPU limit of 25: it blurs at half size and reports the scale.
        val large = edge()
        val scaled = BlurProcessor().blur(context, large, 50f, noGpu)
        assertEquals(BlurResult(true, "CPU", 0.5f), scaled)
        assertTrue(Color.red(large.getPixel(19, 10)) in 20..235)

        // A see-through bitmap comes out blurred alone, not drawn over its sharp original.
        val halfClear = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(0x80FFFFFF.toInt()) }
        BlurProcessor().blur(context, halfClear, 50f, noGpu)
        assertEquals(0x80, Color.alpha(halfClear.getPixel(20, 10)))

        assertEquals(BlurResult(false, "none", 1f), BlurProcessor().blur(context, edge(), 0f, noGpu))
    }
}
