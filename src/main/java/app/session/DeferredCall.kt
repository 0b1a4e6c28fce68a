/*
 * Reads a boolean from the owner, defaulting to true, and passes an AtomicEqualityCheck built on
 * the same owner.
 */
package app.session

internal class DeferredCall(
    private val owner: ScreenshotManager
) : () -> Boolean {
    override fun invoke(): Boolean {
        return owner.readBooleanOrDefault(
            true,
            AtomicEqualityCheck(owner)
        )
    }

}
