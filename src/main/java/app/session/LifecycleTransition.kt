package app.session

/**
 * Outcome of a lifecycle transition: the new state, the effects to run and the epoch.
 */
internal data class LifecycleTransition(
    val state: LifecycleState,
    val effects: List<Any>,
    val epoch: Long
)
