package app.session

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.nio.ByteBuffer
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoftwareEncoderTest {
  @get:Rule val tmp = TemporaryFolder()

  /** Boxes of a buffer region as type to (payload start, payload end). */
  private fun boxes(buf: ByteBuffer, from: Int, to: Int): List<Triple<String, Int, Int>> {
    val out = ArrayList<Triple<String, Int, Int>>()
    var pos = from
    while (pos < to) {
      // Size 1 means a 64-bit size follows the type.
      val large = buf.getInt(pos) == 1
      val size = if (large) buf.getLong(pos + 8).toInt() else buf.getInt(pos)
      assertTrue("box size at $pos", size >= 8 && pos + size <= to)
      val type = String(ByteArray(4) { buf.get(pos + 4 + it) }, Charsets.US_ASCII)
      out += Triple(type, pos + if (large) 16 else 8, pos + size)
      pos += size
    }
    assertEquals(to, pos)
    return out
  }

  private fun child(buf: ByteBuffer, parent: Triple<String, Int, Int>, vararg path: String): Triple<String, Int, Int> =
      path.fold(parent) { box, name -> boxes(buf, box.second, box.third).single { it.first == name } }

  @Test
  fun rgbFramesBecomeAnMp4WithTheirSamples() {
    val file = File(tmp.root, "video.mp4")
    val encoder = SoftwareEncoder(file, 64, 48, 10)
    val red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    val blue = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
    encoder.encodeFrame(red, 0)
    encoder.encodeFrame(blue, 100_000)
    encoder.finish()

    val buf = ByteBuffer.wrap(file.readBytes())
    val top = boxes(buf, 0, buf.limit())
    assertEquals("ftyp", top.first().first)
    val mdat = top.single { it.first == "mdat" }
    val moov = top.single { it.first == "moov" }
    val stbl = child(buf, moov, "trak", "mdia", "minf", "stbl")
    val names = boxes(buf, stbl.second, stbl.third).map { it.first }
    assertTrue("$names", names.containsAll(listOf("stsd", "stts", "stsc", "stsz", "co64")))
    val stsz = child(buf, stbl, "stsz")
    assertEquals(2, buf.getInt(stsz.second + 8))
    // Here each sample is a chunk of its own.
    val co64 = child(buf, stbl, "co64")
    assertEquals(2, buf.getInt(co64.second + 4))
    for (i in 0 until 2) {
      val offset = buf.getLong(co64.second + 8 + 8 * i).toInt()
      val size = buf.getInt(stsz.second + 12 + 4 * i)
      assertTrue(offset >= mdat.second && offset + size <= mdat.third)
      // Each sample is length-prefixed NAL units that fill exactly the size the table gives.
      var nal = offset
      while (nal < offset + size) nal += 4 + buf.getInt(nal)
      assertEquals(offset + size, nal)
    }

    // Decoded back, the frames keep their colours: luma of red is about 82, of blue about 41.
    val grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file))
    val lumas = List(2) { grab.nativeFrame.getPlaneData(0).map { it + 128 }.average() }
    assertEquals(82.0, lumas[0], 4.0)
    assertEquals(41.0, lumas[1], 4.0)
  }
}
