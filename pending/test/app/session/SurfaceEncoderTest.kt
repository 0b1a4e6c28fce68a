package app.session

import android.graphics.Bitmap
import android.graphics.Color
import com.vo2.stubs.ShadowSurfaceCodec
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSurfaceCodec.Codec::class, ShadowSurfaceCodec.InputSurface::class])
class SurfaceEncoderTest {
  @get:Rule val tmp = TemporaryFolder()

  private val recycled = ArrayList<FramePacket>()
  private val frames = object : SessionHandle {
    override val state: FramePacket? = null
    override fun reset() {}
    override fun recycle(frame: FramePacket) { recycled += frame }
    override suspend fun awaitUpdate(): FramePacket? = null
  }

  private fun packet(color: Int, atMs: Long): FramePacket {
    val screen = ScreenInfo2("Home", 0, false, false, false, false, SubmissionMode.AUTO, 0, true)
    val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    return FramePacket(atMs, bitmap, 0, 0, 0, 0, atMs, ScreenContext2(1, screen, emptyList(), 0, null, null, 1),
        CaptureState.CAPTURED, "test", 0, null)
  }

  private fun encoder(file: File): Pair<MediaCodecSurfaceEncoder, EncoderListener> {
    // The device codec's stand-in: each encoded sample carries its input unchanged.
    ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
    val settings = EncoderSettings().apply {
      width = 64; height = 48; bitRate = 100_000; frameRate = 10; keyFrameInterval = 1
      codecName = "video/avc"; outputFile = file
    }
    val listener = EncoderListener()
    return MediaCodecSurfaceEncoder(EncoderConfig(settings), frames, EncodingTelemetry()).apply { onEncoderReady(listener) } to listener
  }

  @Test
  fun framesBecomeSamplesInTheSinkUntilEndOfStream() {
    val file = File(tmp.root, "video.mp4")
    val (encoder, listener) = encoder(file)
    encoder.onStart()
    val red = packet(Color.RED, 0)
    val blue = packet(Color.BLUE, 100)
    encoder.encodeFrame(red)
    encoder.encodeFrame(blue)
    encoder.onStop()

    assertEquals(2, encoder.framesWritten.get())
    assertEquals(file, listener.completed)
    // Robolectric's MediaMuxer keeps each sample's bytes: the stand-in codec's frame numbers.
    assertArrayEquals(byteArrayOf(0, 1), file.readBytes())
    assertEquals(listOf(red, blue), recycled)
  }

  @Test
  fun noFrameMeansNoVideo() {
    val file = File(tmp.root, "video.mp4")
    val (encoder, listener) = encoder(file)
    encoder.onStart()
    encoder.onStop()
    assertTrue(listener.failed is RecoveryException)
    assertFalse(file.exists())
  }
}
