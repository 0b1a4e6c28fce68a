/*
 * Holds a replay window's start and end times, a weak activity reference that doesn't keep the
 * activity alive, two work queues and mutable state; open starts true.
 */
package app.session

import android.app.Activity
import java.lang.ref.WeakReference

internal class ReplayEntry(
    val startTime: Long,
    val endTime: Long,
    val ownerRef: WeakReference<Activity>?,
    val replayQueue: ArrayDeque<PreparedPreSessionTag>,
    var state: ScreenTagDecision?,
    var active: Boolean,
    val queuedEvents: ArrayDeque<BufferedActivityTag>
) : RoutingSessionState {
    var pendingTask: PreparedPreSessionTag? = null
    var pendingJob: BufferedActivityTag? = null
    var open: Boolean = true
}
