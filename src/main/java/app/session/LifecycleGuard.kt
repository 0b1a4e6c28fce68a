package app.session

import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class LifecycleGuard(
    val lifecycleManager: LifecycleManager,
    scope: CoroutineScope,
) {
    val lock = ReentrantLock()
    /**
     * Read once at construction, so later changes to GlobalFlags.enabled do not change this guard.
     */
    var active = GlobalFlags.enabled
    var callback: Job? = null
}
