package app.session

/**
 * Verdict of SessionStartGate: a null reason lets the tag proceed.
 */
internal data class AllowResult(val reason: TagStatus? = null) {
    val allow: Boolean get() = reason == null
}
