package app.session

import app.capture.recycleBitmap

import kotlinx.coroutines.runBlocking

/**
 * Adapts [FrameFetcher] to [SessionHandle].
 */
internal class ScreenFrameProvider(
    private val sessionRepository: SessionPropertyStore,
    telemetry: EncodingTelemetry,
    private val pipeline: FrameFetcher,
) : SessionHandle {
    /**
     * Each read blocks the calling thread until ResumeCoroutine finishes.
     */
    override val state: FramePacket?
        get() = runBlocking { resumeCoroutine() }

    override fun reset() {
    }

    /** Returns the frame's bitmap to the pool, if it has one. */
    override fun recycle(frame: FramePacket) {
        val bitmap = frame.bitmap
        // Frames without a bitmap need no recycling and are ignored.
        if (bitmap != null) {
            bitmap.recycleBitmap(frame.returnToPool)
        }
    }

    /** Returns null while paused or while the timing state is active; otherwise awaits the next frame. */
    override suspend fun awaitUpdate(): FramePacket? {
        // A missing manager counts as no short break running.
        if (sessionRepository.paused || (LifecycleManager.instance?.publicSnapshot?.value?.timingSnapshot?.backgroundAtMs ?: 0L) != 0L) return null
        return pipeline.nextFrame()
    }
}
