package app.image

import android.graphics.Bitmap
import android.graphics.Color
import com.mapbox.maps.Image
import com.mapbox.maps.ImageContent
import com.mapbox.maps.ImageStretches
import com.mapbox.maps.Style
import com.rnmapbox.rnmbx.components.images.ImageInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapImageTest {
  private val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.argb(128, 10, 20, 30), Color.WHITE, Color.BLACK)
  private val bitmap = Bitmap.createBitmap(colors, 3, 2, Bitmap.Config.ARGB_8888)

  private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

  @Test
  fun bitmapToImageAndDataRefAndBackKeepsThePixels() {
    val image = bitmap.toMapboxImage()
    assertEquals(3 to 2, image.width to image.height)
    val bytes = image.data.toByteArray()
    assertEquals(3 * 2 * 4, bytes.size)

    val holder = Image(3, 2, bytes.toDataRef()).imageToHolder()
    assertArrayEquals(pixels(bitmap), pixels(holder.bitmap!!))
    assertEquals(24, allocateImage(3, 2).data.buffer.capacity())
  }

  @Test
  fun addsTheStyleImageWithItsScaleAndStretches() {
    val style = Style()
    val stretch = listOf(ImageStretches(1f, 2f))
    val content = ImageContent(0f, 0f, 3f, 2f)
    style.addBitmapToStyle("marker", bitmap, ImageInfo("marker", scale = 2.0, sdf = true, stretchX = stretch, content = content))
    val added = style.getStyleImage("marker")!!
    assertEquals(2f, added.scale)
    assertEquals(true, added.sdf)
    assertSame(stretch, added.stretchX)
    assertEquals(emptyList<ImageStretches>(), added.stretchY)
    assertSame(content, added.content)
    assertEquals(3, added.image.width)

    style.addImageToStyle("pin", added.image, ImageInfo("pin", scale = null), scaleMultiple = 1.5)
    assertEquals(1.5f, style.getStyleImage("pin")!!.scale)
  }
}
