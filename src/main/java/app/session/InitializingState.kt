package app.session

internal class InitializingState(
    @JvmField val session: SessionContext,
    @JvmField val phase: Phase
) : LifecycleState() {
    /**
     * Equality covers session and phase. hashCode must use the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InitializingState) return false
        if (session != other.session) return false
        if (phase != other.phase) return false
        return true
    }

    override fun hashCode(): Int {
        var result = session.hashCode()
        result = 31 * result + phase.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints only localSessionId, so unequal states can print alike.
        return "Initializing(session=" + session.localSessionId + ", phase=" + phase + ")"
    }
}
