package app.session

/** Creates a new [PreDrawListenerRegistry]. */
internal object NewInstanceProvider : () -> Any {
    /**
     * Each call builds a fresh registry, so callers never share one.
     */
    override fun invoke(): Any = PreDrawListenerRegistry()
}
