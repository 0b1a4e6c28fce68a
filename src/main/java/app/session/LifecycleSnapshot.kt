/*
 * Immutable bundle of lifecycle state, timing, pending cancel state and epoch.
 */
package app.session

data class LifecycleSnapshot(
    val state: LifecycleState,
    val timingSnapshot: TimingSnapshot,
    val pendingCancel: PendingCancelState,
    val epoch: Long,
)
