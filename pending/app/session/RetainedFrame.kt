package app.session

import hh.k_2

/**
 * Holds a packet with its originalReturnToPool value, which may be null.
 */
data class RetainedFrame(
    val packet: FramePacket,
    val originalReturnToPool: k_2?,
)
