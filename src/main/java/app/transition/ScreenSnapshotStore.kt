/*
 * Holds the current ScreenSnapshot in an AtomicReference and changes it only through
 * compare-and-set loops, without locks. updateSnapshot replaces the whole state, stamps the
 * completion time when stable and resets firstFrameCaptured. markFirstFrameCaptured sets that flag
 * for the matching context. getSnapshot clears the previous screen name and occlusion snapshot
 * once a stable transition has waited long enough. The clock comes from nanoTimeProvider, so it
 * can be replaced.
 */
package app.transition

import java.util.concurrent.atomic.AtomicReference

internal class ScreenSnapshotStore(
    private val timeoutNs: Long = 500_000_000L, // 500ms default
    private val nanoTimeProvider: () -> Long = System::nanoTime
) {
    companion object

    /**
     * The initial state has neither a previous name nor occlusion, so getSnapshot returns it
     * unchanged.
     */
    private val state = AtomicReference(ScreenSnapshot(null, null, null, false, 0L, null))

    fun getSnapshot(): ScreenSnapshot {
        val current = state.get()
        // The gate is open while a previous screen name or occlusion snapshot is still attached;
        // without one there is nothing to clear.
        val hasGate = current.previousScreenName != null || current.transitionOcclusionSnapshot != null
        if (!hasGate) {
            return current
        }
        // A zero time means updateSnapshot was called with isStable false, so no timer is running.
        if (current.transitionCompleteTimeNs <= 0L) {
            return current
        }
        if (!current.isStable) {
            return current
        }

        val elapsedNs = nanoTimeProvider() - current.transitionCompleteTimeNs
        if (!isReadyToCapture(current, elapsedNs)) {
            return current
        }

        val updated = current.copy(
            previousScreenName = null,
            transitionOcclusionSnapshot = null
        )

        // If another thread changed the state meanwhile, its value is returned rather than
        // retrying the clear.
        return if (state.compareAndSet(current, updated)) {
            updated
        } else {
            state.get()
        }
    }

    fun markFirstFrameCaptured(contextId: Long?) {
        while (true) {
            val current = state.get()
            // A null or outdated context never matches, so late frame callbacks from an earlier
            // screen cannot mark the current one.
            if (contextId == null) {
                return
            }
            if (contextId != current.contextId) {
                return
            }
            if (current.firstFrameCaptured) {
                return
            }

            val updated = current.copy(firstFrameCaptured = true)
            if (state.compareAndSet(current, updated)) {
                return
            }
        }
    }

    /**
     * With the default 500ms timeout: 300ms elapsed with a frame gives false; 600ms with a frame
     * gives true; 600ms without a frame gives false until 5s, after which it gives true.
     */
    private fun isReadyToCapture(current: ScreenSnapshot, elapsedNs: Long): Boolean {
        if (elapsedNs >= 5_000_000_000L) {
            return true
        }
        if (!current.firstFrameCaptured) {
            return false
        }
        if (elapsedNs < timeoutNs) {
            return false
        }
        return true
    }

    fun updateSnapshot(
        screenName: String?,
        previousScreenName: String?,
        contextId: Long?,
        isStable: Boolean,
        transitionOcclusionSnapshot: TransitionOcclusionSnapshot?,
        legacyScreenName: String?
    ) {
        // The timestamp is read once, before the loop, so CAS retries keep the same completion
        // time.
        val completeTimeNs = if (isStable) nanoTimeProvider() else 0L

        while (true) {
            val current = state.get()
            // Keep an already captured occlusion snapshot once the screen is stable
            val occlusionSnapshot = if (isStable && current.transitionOcclusionSnapshot != null) {
                current.transitionOcclusionSnapshot
            } else {
                transitionOcclusionSnapshot
            }

            val updated = ScreenSnapshot(
                screenName = screenName,
                previousScreenName = previousScreenName,
                contextId = contextId,
                isStable = isStable,
                transitionCompleteTimeNs = completeTimeNs,
                transitionOcclusionSnapshot = occlusionSnapshot,
                legacyScreenName = legacyScreenName,
                firstFrameCaptured = false
            )

            // firstFrameCaptured is always reset, so each update waits for a new first frame
            // before the gate can clear early.
            if (state.compareAndSet(current, updated)) {
                return
            }
        }
    }
}
