package app.session

import android.graphics.Bitmap

/** Pairs a [FramePacket] with its original return-to-pool callback. */
internal data class ScheduledFrame(
    val packet: FramePacket,
    val originalReturnToPool: ((Bitmap) -> Unit)?
)
