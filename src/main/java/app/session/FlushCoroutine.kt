/*
 * Invoking it suspends only to read and return the owning SessionHandle's state.
 */
package app.session

internal class FlushCoroutine(
    private val owner: SessionHandle
) {

    suspend operator fun invoke() =
        owner.state
}
