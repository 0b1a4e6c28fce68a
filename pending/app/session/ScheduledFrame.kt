package app.session

/** Pairs a [FramePacket] with its original return-to-pool callback. */
internal data class ScheduledFrame(
    val packet: FramePacket,
    val originalReturnToPool: hh.k_2?
)
