package app.session

/**
 * Value type grouping the three state parts with an epoch; equality covers all four.
 */
data class LifecycleSnapshot(
    val state: LifecycleState,
    val shortBreakState: ShortBreakState,
    val cancelIntent: PendingCancelState,
    val epoch: Long,
)
