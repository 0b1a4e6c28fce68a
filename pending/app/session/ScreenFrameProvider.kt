package app.session

import app.capture.BitmapUtils

import kotlinx.coroutines.runBlocking

/**
 * Adapts [FrameFetcher] to [SessionHandle].
 */
class ScreenFrameProvider(
    private val sessionRepository: SessionPropertyStore,
    telemetry: EncodingTelemetry,
    private val pipeline: FrameFetcher,
) : SessionHandle {
    /**
     * Each read blocks the calling thread until ResumeCoroutine finishes.
     */
    override val state: FramePacket?
        get() = runBlocking { ResumeCoroutine(this@ScreenFrameProvider).run() }

    override fun reset() {
    }

    /** Returns the frame's bitmap to the pool, if it has one. */
    override fun recycle(frame: FramePacket) {
        val bitmap = frame.bitmap
        // Frames without a bitmap need no recycling and are ignored.
        if (bitmap != null) {
            BitmapUtils.recycleBitmap(bitmap, frame.returnToPool)
        }
    }

    /** Returns null while paused or while the timing state is active; otherwise awaits the next frame. */
    override suspend fun awaitUpdate(): FramePacket? {
        // "== true" treats a missing manager or timing state as inactive.
        if (sessionRepository.paused || LifecycleManager.instance?.timingState?.active == true) return null
        return pipeline.nextFrame()
    }
}
