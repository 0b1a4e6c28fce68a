package app.session

/**
 * Black frames: a packet without a bitmap (the encoder paints it black), stamped now on the
 * session clock, for an "unknown" screen.
 */
internal object BlackFrameFactory {
    fun createBlackFrame(): FramePacket {
        val nowNs = ElapsedRealtimeNanos()
        return FramePacket(
            frameId = FramePacket.nextCaptureId.incrementAndGet(),
            bitmap = null,
            rotation = 0,
            orientation = 0,
            monotonicCaptureNs = nowNs,
            wallClockMs = System.currentTimeMillis(),
            captureTimeRelativeMs = ServiceContainer.getInstance().sessionClock().elapsedMicros() / 1000L,
            screenContext = ScreenContext2(
                contextId = 0L,
                primaryScreen = ScreenInfo2(
                    name = "unknown",
                    identityHash = 0,
                    isUserTagged = false,
                    isFragment = false,
                    isMultiView = false,
                    isCompose = false,
                    submissionMode = SubmissionMode.AUTO,
                    addedAtMs = System.currentTimeMillis(),
                    validAtTap = true
                ),
                overlayScreens = emptyList(),
                validFromNs = nowNs,
                stableFromNs = nowNs,
                validToNs = null,
                sessionEpoch = LifecycleManager.instance?.epoch?.get() ?: 0L
            ),
            state = CaptureState.CAPTURED,
            captureMethod = "BlackFrame",
            captureDurationMs = 0L,
            returnToPool = FramePacket.defaultPool
        )
    }
}
