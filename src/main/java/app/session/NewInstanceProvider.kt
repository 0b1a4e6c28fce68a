package app.session

/** Creates a new [PreDrawListenerRegistry]. */
internal object NewInstanceProvider : () -> PreDrawListenerRegistry {
    /**
     * Each call builds a fresh registry, so callers never share one.
     */
    override fun invoke(): PreDrawListenerRegistry = PreDrawListenerRegistry()
}
