package app.session

/** Cancel intent held by LifecycleManager: none (NoLease) or a SessionRequested marker. */
sealed class PendingCancelState

/** No cancel is pending. */
object NoLease : PendingCancelState() {
    override fun toString(): String = "None"
}
