/*
 * Pairs a frame packet with an optional bitmap callback, kept as originalReturnToPool.
 */
package app.session

import android.graphics.Bitmap

data class RetainedFrame(
    val packet: FramePacket,
    val originalReturnToPool: ((Bitmap) -> Unit)?,
)
