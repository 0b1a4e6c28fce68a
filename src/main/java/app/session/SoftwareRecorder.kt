package app.session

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

    /** A frame without a bitmap (a freeze frame) repeats nothing here; every frame goes back to its pool. */
    override fun encodeFrame(framePacket: FramePacket) {
        try {
            val bitmap = framePacket.bitmap
            if (bitmap != null) encoder?.encodeFrame(bitmap, framePacket.captureTimeRelativeMs * 1000L)
        } finally {
            frames.recycle(framePacket)
        }
    }

    override fun onStopAt(j: Long) = onStop()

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
