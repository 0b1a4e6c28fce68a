package app.session

internal class InitializingState(
    @JvmField val sessionContext: SessionContext,
    @JvmField val phase: InitializingPhase
) : LifecycleState() {
    /**
     * Equality covers sessionContext and phase. hashCode must use the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InitializingState) return false
        if (sessionContext != other.sessionContext) return false
        if (phase != other.phase) return false
        return true
    }

    override fun hashCode(): Int {
        var result = sessionContext.hashCode()
        result = 31 * result + phase.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints only localSessionId, so unequal states can print alike.
        return "Initializing(session=" + sessionContext.localSessionId + ", phase=" + phase + ")"
    }
}
