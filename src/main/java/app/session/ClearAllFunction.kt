package app.session

/**
 * Function0 that calls clearAll on the given resetter.
 */
internal class ClearAllFunction(private val resetter: RecordingResetter) : Function0<Unit> {
    /**
     * Lets clearAll be passed wherever a no-argument Unit callback is expected.
     */
    override fun invoke() = resetter.clearState()
}
