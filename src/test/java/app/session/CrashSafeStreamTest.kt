package app.session

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashSafeStreamTest {
  @get:Rule val tmp = TemporaryFolder()

  /** A drawn frame's pixels as bytes, standing in for one encoded sample. */
  private fun frame(color: Int, size: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(size, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    val buffer = ByteBuffer.allocate(bitmap.byteCount)
    bitmap.copyPixelsToBuffer(buffer)
    return buffer.array()
  }

  private fun write(file: File, samples: List<ByteArray>, finish: Boolean) {
    val sink = H264FileSink(file, 64, 48, 10)
    val format = MediaFormat.createVideoFormat("video/avc", 64, 48)
    format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x67, 1, 2)))
    format.setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x68, 3)))
    sink.setOutputFormat(format)
    samples.forEachIndexed { i, s -> sink.writeSample(if (i == 0) 1 else 0, i * 100_000L, ByteBuffer.wrap(s)) }
    if (finish) sink.finalizeSink() else sink.muxer.output.close()
  }

  private fun readAll(file: File): List<EncodedSample> = H264RecordingReader(file).use { r ->
    generateSequence { r.readNextSample() }.toList()
  }

  @Test
  fun streamIsReadBackAndRemuxedWithoutItsTruncatedLastFrame() {
    val samples = listOf(frame(Color.RED, 4), frame(Color.GREEN, 6), frame(Color.BLUE, 5))

    val finished = File(tmp.root, "finished.h264")
    write(finished, samples, finish = true)
    val all = readAll(finished)
    assertEquals(listOf(0L, 100_000L, 200_000L), all.map { it.ptsUs })
    assertEquals(listOf(1, 0, 0), all.map { it.flags })
    assertArrayEquals(samples[2], all[2].data.array())

    // A crash: no trailer, and the last record cut short.
    val crashed = File(tmp.root, "crashed.h264")
    write(crashed, samples, finish = false)
    RandomAccessFile(crashed, "rw").use { it.setLength(it.length() - 10) }
    val header = H264RecordingReader(crashed).use { it.header }
    assertEquals(48, header.height)
    assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x68, 3), header.csd1)
    assertEquals(2, readAll(crashed).size)

    assertTrue(MediaFileChecks.needsRemux(crashed))
    val mp4 = H264ToMp4Remuxer.remux(crashed, File(tmp.root, "video.mp4"))!!
    // Robolectric's MediaMuxer keeps the samples' bytes in order, in place of the device's MP4.
    assertArrayEquals(samples[0] + samples[1], mp4.readBytes())
    assertNull(H264ToMp4Remuxer.remux(mp4, File(tmp.root, "again.mp4")))
  }
}
