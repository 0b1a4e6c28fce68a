package app.session

/**
 * Shared singleton whose toString gives Idle.
 */
object Idle : LifecycleState() {
    override fun toString(): String = "Idle"
}
