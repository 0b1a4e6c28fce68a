/*
 * Immutable encoder settings for a video session, validated on construction so that any
 * out-of-range value throws IllegalArgumentException before the object exists.
 */
package app.session

data class VideoSessionConfig(
    val quality: Int,
    val frameRate: Double,
    val colorFormat: Int,
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val iFrameIntervalSec: Int,
    val mime: String,
    val encoderBackend: EncoderBackend,
    val deviceType: DeviceType,
) {
    /**
     * colorFormat, encoderBackend and deviceType are not checked; for example, quality 0 or 6
     * fails, while frameRate 0.5 passes.
     */
    init {
        require(quality in 1..5) { "videoQuality must be between 1 and 5, got $quality" }
        require(frameRate > 0) { "frameRate must be positive, got $frameRate" }
        require(width > 0) { "width must be positive, got $width" }
        require(height > 0) { "height must be positive, got $height" }
        require(bitrate > 0) { "bitrate must be positive, got $bitrate" }
        require(iFrameIntervalSec > 0) { "iFrameIntervalSec must be positive, got $iFrameIntervalSec" }
        require(mime.isNotBlank()) { "mime must not be blank" }
    }

    /**
     * Bitrate prints in kbps by integer division, so 1999999 shows as 1999kbps, and colorFormat
     * and deviceType are omitted.
     */
    override fun toString() =
        "VideoSessionConfig(quality=$quality, fps=$frameRate, resolution=${width}x$height, bitrate=${bitrate / 1000}kbps, iFrame=${iFrameIntervalSec}s, codec=$mime, backend=$encoderBackend)"
}
