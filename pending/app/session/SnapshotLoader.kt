package app.session

class SnapshotLoader(private val owner: ServiceContainer) : Function0<SessionStopper?> {

    /**
     * Any exception from the stopper provider yields null instead of propagating.
     */
    override fun invoke(): SessionStopper? {
        return try {
            owner.stopperProvider.getStopper()
        } catch (e: Exception) {
            null
        }
    }

}
