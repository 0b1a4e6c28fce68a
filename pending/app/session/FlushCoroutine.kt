package app.session

internal class FlushCoroutine(
    private val owner: FrameSource
) {

    /**
     * Returns the owner's current state unchanged.
     */
    suspend operator fun invoke() =
        owner.getState()
}
