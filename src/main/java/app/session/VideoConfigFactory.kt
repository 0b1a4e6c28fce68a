/*
 * Builds H.264 encoder settings for a recording from a quality level. The quality is clamped to
 * 1..5 and picks a capture profile from the tablet or mobile table. That profile's scale sizes the
 * frame through ScreenSizeCalculator, with a fallback from the display's shorter side when that
 * gives no size. The width and height are aligned, and the bitrate comes from them and the
 * profile's fps and bits per pixel. The result goes into a VideoSessionConfig together with the
 * CodecSelector's choice.
 */
package app.session

import android.content.Context
import android.graphics.Rect
import app.display.ScreenSizeCalculator
import app.util.alignDimension
import device.DeviceUtils

internal class VideoConfigFactory(
    private val context: Context,
    private val codecSelector: CodecSelector
) {
    fun createVideoConfig(quality: Int): VideoSessionConfig {
        // This rect starts empty and is only handed to ScreenSizeCalculator; this method reads
        // nothing from it afterwards.
        val realDimensions = Rect()
        // Out-of-range values fall back to 3, so 0 or 7 both give 3 and the profile index stays
        // within 0..4.
        val vq = quality.takeIf { it in 1..5 } ?: 3

        val deviceType = if (DeviceUtils.isTablet(context)) DeviceType.TABLET else DeviceType.MOBILE

        // The selector's result is asserted non-null, so a null codec throws NullPointerException
        // here.
        val encoderBackend = codecSelector.selectCodec()!!

        val videoQuality = if (vq in 1..5) vq else 3
        val videoProfiles = when (deviceType) {
            DeviceType.TABLET -> VideoProfiles.tabletProfiles
            DeviceType.MOBILE -> VideoProfiles.mobileProfiles
        }
        // Quality 1 maps to index 0 and quality 5 to index 4, so both profile lists need at least
        // five entries.
        val videoCaptureParams = videoProfiles[videoQuality - 1]

        // Screen dimension adjustment
        val sizeInfo = ScreenSizeCalculator.calculate(context, realDimensions, videoCaptureParams.scale)
        var screenWidth = sizeInfo.width
        var screenHeight = sizeInfo.height
        val displaySize = DeviceUtils.getScreenSize(context)
        val dim = if (displaySize.x > displaySize.y) displaySize.y else displaySize.x
        // For example, a 1080-pixel shorter side at scale 0.5 gives 540. Anything under 128 is
        // raised to 128.
        val computedDimension = (dim * videoCaptureParams.scale).toInt().coerceAtLeast(128)

        // The fallback is a portrait 16:9 frame: a width of 540 gives a height of 960 before
        // alignDimension.
        if (screenWidth <= 0 || screenHeight <= 0) {
            // Default to a 16:9 aspect ratio if dimensions are not determinable
            screenWidth = alignDimension(computedDimension.coerceAtLeast(1))
            screenHeight = alignDimension((screenWidth * 16.0F / 9.0F).toInt().coerceAtLeast(1))
        }

        // Determine final width and height
        val finalWidth = alignDimension(screenWidth)
        val finalHeight = alignDimension(screenHeight)

        // For example, 540 x 960 at 10 fps and 0.1 bits per pixel gives 518,400 bits per second.
        val bitrate_ = (finalWidth * finalHeight * videoCaptureParams.fps * videoCaptureParams.bitsPerPixel).toInt()
        // A floor of 50,000 keeps very small frames from getting a near-zero bitrate.
        val bitRateFinal = bitrate_.coerceAtLeast(50000)

        return VideoSessionConfig(
            quality = vq,
            frameRate = videoCaptureParams.fps.toDouble(),
            // COLOR_FormatSurface: the encoder takes frames through its input surface.
            colorFormat = 2130708361,
            width = finalWidth,
            height = finalHeight,
            bitrate = bitRateFinal,
            iFrameIntervalSec = videoCaptureParams.iFrameInterval,
            mime = "video/avc",
            encoderBackend = encoderBackend,
            deviceType = deviceType
        )
    }
}
