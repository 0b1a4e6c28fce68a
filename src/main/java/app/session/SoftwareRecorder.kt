package app.session

import android.graphics.Bitmap

/**
 * The JCODEC backend as the frame scheduler drives an encoder: each frame's bitmap goes to a
 * [SoftwareEncoder] writing the session's MP4, and the finished file, or the failure, goes to the
 * video controller's listener.
 */
internal class SoftwareRecorder(
    private val config: EncoderConfig,
    private val frames: SessionHandle,
) : RecorderListener {
    private var encoder: SoftwareEncoder? = null
    private var listener: EncoderListener? = null

    override fun onEncoderReady(listener: EncoderListener) {
        this.listener = listener
    }

    override fun onStart() {
        try {
            encoder = SoftwareEncoder(config.outputFile, config.width, config.height, config.frameRate)
        } catch (e: Exception) {
            listener?.onEncodingFailed(e)
        }
    }

    private val black by lazy { Bitmap.createBitmap(config.width, config.height, Bitmap.Config.ARGB_8888) }

    /**
     * A black frame is painted black; another frame without a bitmap (a freeze frame) repeats
     * nothing here; every frame goes back to its pool.
     */
    override fun encodeFrame(framePacket: FramePacket) {
        try {
            val bitmap = framePacket.bitmap ?: black.takeIf { framePacket.captureMethod == "BlackFrame" }
            if (bitmap != null) encoder?.encodeFrame(bitmap, framePacket.captureTimeRelativeMs * 1000L)
        } finally {
            frames.recycle(framePacket)
        }
    }

    override fun onStopAt(drawTimestampUs: Long) = onStop()

    override fun onStop() {
        val running = encoder ?: return
        encoder = null
        try {
            listener?.onEncodingComplete(running.finish())
        } catch (e: Exception) {
            listener?.onEncodingFailed(e)
        }
    }

    override fun onRelease() = onStop()
}
