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

  /** The encoder as the video controller builds it for a session, its listener reporting to [holder]. */
  private fun encoder(holder: Holder, file: File, encrypted: Boolean): MediaCodecSurfaceEncoder {
    // The device codec's stand-in: each encoded sample carries its input unchanged.
    ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
    val settings = EncoderSettings().apply {
      width = 64; height = 48; bitRate = 100_000; frameRate = 10; keyFrameInterval = 1
      codecName = "video/avc"; outputFile = file; useGl = encrypted
    }
    holder.sessionId = "local-1"
    holder.sessionRequest = SessionContext("local-1", "backend-1", VerifiedSettings("backend-1", true, true, 3, 4, null),
        file.parentFile, 0L, null, null)
    holder.sessionConfig = EncoderConfig(settings)
    return MediaCodecSurfaceEncoder(holder.sessionConfig, frames, holder.telemetry).apply { onEncoderReady(EncoderListener(holder)) }
  }

  private fun uploadedVideo(): UploadSession {
    val end = System.currentTimeMillis() + 5_000
    while (true) {
      UploadManager.getInstance().store.findSession("local-1")?.takeIf { it.uploadFinished }?.let { return it }
      if (System.currentTimeMillis() > end) throw AssertionError("no video reached upload")
      Thread.sleep(10)
    }
  }

  @Test
  fun framesBecomeSamplesAndThePlainVideoGoesToUpload() {
    UploadManager.getInstance().store.clear()
    val file = File(tmp.root, "video.mp4")
    val holder = Holder()
    val encoder = encoder(holder, file, false)
    encoder.onStart()
    val red = packet(Color.RED, 0)
    val blue = packet(Color.BLUE, 100)
    encoder.encodeFrame(red)
    encoder.encodeFrame(blue)
    holder.finishing = true
    encoder.onStopAt(100_000)

    assertEquals(2, encoder.framesWritten.get())
    assertEquals(listOf(red, blue), recycled)
    val session = uploadedVideo()
    assertEquals(file, session.zipFile)
    assertFalse(session.sessionClosed)
    // Robolectric's MediaMuxer keeps each sample's bytes: the stand-in codec's frame numbers.
    assertArrayEquals(byteArrayOf(0, 1), file.readBytes())
  }

  @Test
  fun postProcessingEncryptsTheVideoIntoItsZip() {
    UploadManager.getInstance().store.clear()
    val file = File(tmp.root, "video.mp4")
    val holder = Holder()
    val encoder = encoder(holder, file, true)
    encoder.onStart()
    encoder.encodeFrame(packet(Color.GREEN, 0))
    holder.finishing = true
    encoder.onStop()

    val session = uploadedVideo()
    assertEquals(File(tmp.root, "video.zip"), session.zipFile)
    assertTrue(session.sessionClosed)
    assertTrue(session.zipFile!!.length() > 0)
    assertFalse(file.exists())
  }

  @Test
  fun softwareBackendWritesTheMp4ThatGoesToUpload() {
    UploadManager.getInstance().store.clear()
    val file = File(tmp.root, "video.mp4")
    val holder = Holder()
    encoder(holder, file, false)
    val recorder = SoftwareRecorder(holder.sessionConfig!!, frames).apply { onEncoderReady(EncoderListener(holder)) }
    recorder.onStart()
    recorder.encodeFrame(packet(Color.RED, 0))
    recorder.encodeFrame(packet(Color.BLUE, 100))
    holder.finishing = true
    recorder.onStopAt(200_000)

    assertEquals(2, recycled.size)
    assertEquals(file, uploadedVideo().zipFile)
    // The MP4's sample table (stsz: version, sample size, then the count) holds both frames.
    val bytes = file.readBytes()
    val stsz = String(bytes, Charsets.ISO_8859_1).indexOf("stsz")
    assertEquals(2, java.nio.ByteBuffer.wrap(bytes).getInt(stsz + 12))
  }

  @Test
  fun noFrameMeansNoVideo() {
    val file = File(tmp.root, "video.mp4")
    val holder = Holder()
    val encoder = encoder(holder, file, false)
    encoder.onStart()
    holder.finishing = true
    encoder.onStop()
    assertEquals(1L, holder.telemetry.errorCount.get())
    assertFalse(file.exists())
  }
}
