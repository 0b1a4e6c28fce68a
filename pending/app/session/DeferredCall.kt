package app.session

class DeferredCall(
    private val owner: SessionController
) : () -> Any? {
    override fun invoke(): Any? {
        // Falls back to true when the Boolean cannot be read.
        return SessionController.readBooleanOrDefault(
            owner,
            true,
            AtomicEqualityCheck(owner)
        )
    }

}
