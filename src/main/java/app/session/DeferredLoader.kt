/*
 * Each invocation returns the owner's readBooleanOrDefault result, given true and a new
 * SessionStateCheck.
 */
package app.session

internal class DeferredLoader(
    private val owner: ScreenshotManager
) : Function0<Boolean> {
    override fun invoke(): Boolean =
        owner.readBooleanOrDefault(true, SessionStateCheck(owner))
}
