package app.session

/**
 * Applies the captured time to the given holder, if there is one.
 */
internal class ApplyTimeAction(private val time: Long) : Function1<Holder?, Unit> {
    /**
     * A null holder is ignored, and every call applies the same captured time.
     */
    override fun invoke(it: Holder?) { it?.applyTime(time) }
}
