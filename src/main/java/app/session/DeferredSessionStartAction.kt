/*
 * Queues a deferred session start so that only one request holder waits on the transition channel
 * at a time; later calls overwrite the request inside that holder instead of sending again. The
 * holder reference is read and written only under the listener's state lock.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import java.lang.ref.WeakReference

internal class DeferredSessionStartAction(
    private val owner: ServiceContainer,
) : (Trigger, Boolean) -> Unit {

    override fun invoke(trigger: Trigger, isIntentional: Boolean) {
        val jobs = owner.getForegroundListener()
        val tagRequest = trigger as? ManualTagRequest
        // The activity is taken out of a manual tag request and kept only through a weak
        // reference, so the queued trigger holds no strong link to it.
        val safeTrigger = tagRequest?.withActivity(null) ?: trigger
        val updateTime = tagRequest?.activity?.let { WeakReference(it) }
        var request = PendingStartRequest(
            storedTrigger = safeTrigger,
            enforcePreconditions = isIntentional,
            manualActivity = updateTime,
        )
        val lock = jobs.stateLock
        lock.lock()
        try {
            val requestBox = jobs.pendingStartRef
            if (requestBox != null) {
                val existing = requestBox.request
                val existingManualRequest = existing.storedTrigger is ManualTagRequest
                val existingAppStart = existing.storedTrigger is IdleState

                val newrequestIsNotManualRequest = safeTrigger !is ManualTagRequest
                val newrequestIsNotAppStart = safeTrigger !is IdleState
                val hasPreviousStartRequest = existingManualRequest || existingAppStart
                val newrequestIsPassiveUpdate = newrequestIsNotManualRequest && newrequestIsNotAppStart
                // A queued manual or app-start request is kept when the new trigger is neither
                // kind; any other new request replaces it.
                if (hasPreviousStartRequest && newrequestIsPassiveUpdate) {
                    request = existing
                }
                requestBox.request = request
                return
            }

            val newRequestBox = RequestHolder(request)
            jobs.pendingStartRef = newRequestBox
            // If the send fails the pending reference is cleared, so the next call builds and
            // sends a new holder.
            val result = jobs.transitionChannel.trySend(newRequestBox)

            if (result.isFailure) {
                jobs.pendingStartRef = null
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Failed to enqueue deferred session start: $trigger",
                            Verbose.LogLevel.ERROR,
                            Verbose.LogTag.DEFAULT,
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } finally {
            lock.unlock()
        }
    }
}
