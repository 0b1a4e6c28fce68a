package app.session

class DeferredInitializer(
    private val owner: SessionController
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        val callback = AutoScreenTaggingCheck(this.owner)
        // false is passed as the default, along with the auto screen tagging check.
        return this.owner.readBooleanOrDefault(false, callback)
    }
}
