/*
 * Reads the cached status and time source together under the manager's state lock; a null manager,
 * time source or status, or a session id mismatch, sends the lookup to SessionSnapshots.
 */
package app.session

import kotlin.concurrent.withLock

// Prefers the live session's anchor, falling back to a stored snapshot.
internal object CachedSessionLookup : (String) -> StopAnchor? {
    override fun invoke(sessionId: String): StopAnchor? {
        val manager = LifecycleManager.instance
        if (manager != null) {
            val snapshot = manager.stateLock.withLock {
                val time = manager.timeSource ?: return@withLock null
                manager.cachedStatus?.let { status ->
                    if (status.localSessionId == sessionId) {
                        time.snapshot(status.localSessionId)
                    } else {
                        null
                    }
                }
            }
            // A null snapshot from the time source also falls through to the stored snapshot.
            if (snapshot != null) {
                return snapshot
            }
        }
        return SessionSnapshots.createSnapshot(sessionId)
    }
}
