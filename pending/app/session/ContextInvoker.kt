package app.session

class ContextInvoker(val source: ContextSource) : () -> Any? {
    /**
     * Resolves the source on every call; nothing is cached here.
     */
    override fun invoke(): Any? = ContextSource.resolve(source)
}
