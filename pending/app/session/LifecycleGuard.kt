package app.session

import java.util.concurrent.locks.ReentrantLock

internal class LifecycleGuard(
    val lifecycleManager: LifecycleManager,
    scope: qh.m0_2,
) {
    val lock = ReentrantLock()
    /**
     * Read once at construction, so later changes to GlobalFlags.enabled do not change this guard.
     */
    var active = GlobalFlags.enabled
    var callback: qh.w1_2? = null
}
