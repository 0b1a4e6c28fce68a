package app.session

import com.uxcam.screenaction.log.Verbose

/**
 * Puts a short break into the session's video: while the pipeline's config records black frames
 * on pause, the video's next frame is a black frame (a packet without a bitmap, which the encoder
 * paints black) stamped where the break began, so the video is black for the time the app was away.
 */
internal object BlackFrameEncoder {
    fun encodeBoundary(durationMs: Long) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            Verbose.logInternal("Black frame boundary of $durationMs ms", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
        }
        val pipeline = ServiceContainer.getInstance().getSessionUploader().pipelineHolder.current.get() ?: return
        if (!pipeline.config.enableBlackFramesOnPause) return
        val frame = BlackFrameFactory.createBlackFrame(pipeline.screenContextProvider.currentOrDefaultScreen())
        getShared().whenReady { video ->
            video?.scheduler?.pendingCapture?.set(frame.copy(
                captureTimeRelativeMs = frame.captureTimeRelativeMs - durationMs,
                monotonicCaptureNs = frame.monotonicCaptureNs - durationMs * 1_000_000L,
            ))
        }
    }
}
