package app.session

/** One video quality step: how much the screen is scaled, frame rate, bits per pixel and key-frame interval. */
class VideoCaptureParams(val scale: Float, val fps: Int, val bitsPerPixel: Float, val iFrameInterval: Int)

/** Quality 1 to 5, lowest first; tablets, with more pixels, are scaled down further. */
object VideoProfiles {
    val mobileProfiles = listOf(
        VideoCaptureParams(0.3f, 10, 0.05f, 5),
        VideoCaptureParams(0.4f, 15, 0.07f, 5),
        VideoCaptureParams(0.5f, 30, 0.1f, 5),
        VideoCaptureParams(0.6f, 30, 0.12f, 5),
        VideoCaptureParams(0.75f, 30, 0.15f, 5),
    )
    val tabletProfiles = listOf(
        VideoCaptureParams(0.25f, 10, 0.05f, 5),
        VideoCaptureParams(0.3f, 15, 0.07f, 5),
        VideoCaptureParams(0.4f, 30, 0.1f, 5),
        VideoCaptureParams(0.5f, 30, 0.12f, 5),
        VideoCaptureParams(0.6f, 30, 0.15f, 5),
    )
}
