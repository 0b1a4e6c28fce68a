package app.session

internal class DeferredCall(
    private val owner: ScreenshotManager
) : () -> Any? {
    override fun invoke(): Any? {
        // Falls back to true when the Boolean cannot be read.
        return owner.readBooleanOrDefault(
            true,
            AtomicEqualityCheck(owner)
        )
    }

}
