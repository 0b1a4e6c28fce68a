package app.session

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class VideoConfigFactoryTest {
  @Test
  @Config(qualifiers = "w360dp-h640dp-xxhdpi")
  fun configFollowsTheScreenAndTheCodecFollowsTheDevice() {
    val config = VideoConfigFactory(RuntimeEnvironment.getApplication(), CodecSelector()).createVideoConfig(3)
    // 1080x1920 scaled by 0.5 and aligned to 16: 528x960, at 30 fps and 0.1 bits per pixel.
    assertEquals(528, config.width)
    assertEquals(960, config.height)
    assertEquals((528 * 960 * 30 * 0.1f).toInt(), config.bitrate)
    assertEquals(EncoderBackend.MEDIACODEC_SURFACE, config.encoderBackend)

    ShadowBuild.setModel("Nexus 10")
    assertEquals(EncoderBackend.MEDIACODEC_GL, CodecSelector().selectCodec())
    ShadowBuild.setModel("SM-G93")
    assertEquals(EncoderBackend.JCODEC, CodecSelector().selectCodec())
  }
}
