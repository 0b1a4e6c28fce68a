package app.session

/**
 * Black frames: a packet without a bitmap (the encoder paints it black), stamped now on the
 * session clock, for the pipeline's current screen.
 */
internal object BlackFrameFactory {
    fun createBlackFrame(screenContext: ScreenContext2): FramePacket {
        val nowNs = ElapsedRealtimeNanos()
        return FramePacket(
            frameId = FramePacket.nextCaptureId.incrementAndGet(),
            bitmap = null,
            rotation = 0,
            orientation = 0,
            monotonicCaptureNs = nowNs,
            wallClockMs = System.currentTimeMillis(),
            captureTimeRelativeMs = ServiceContainer.getInstance().sessionClock().elapsedMicros() / 1000L,
            screenContext = screenContext,
            state = CaptureState.CAPTURED,
            captureMethod = "BlackFrame",
            captureDurationMs = 0L,
            returnToPool = FramePacket.defaultPool
        )
    }
}
