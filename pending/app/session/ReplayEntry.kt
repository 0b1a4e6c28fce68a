package app.session

import queue.EventQueue
import java.lang.ref.WeakReference

/**
 * ownerRef is weak, so this entry never keeps its owner alive.
 */
internal class ReplayEntry(
    val startTime: Long,
    val endTime: Long,
    val ownerRef: WeakReference<Any?>?,
    val replayQueue: EventQueue,
    var state: ScreenTagDecision?,
    var active: Boolean,
    val queuedEvents: EventQueue
) : Phase {
    /**
     * These start null and open starts true; the constructor never sets them.
     */
    var pendingTask: BufferedBootstrapTag? = null
    var pendingJob: BufferedActivityTag? = null
    var open: Boolean = true
}
