package app.session

/**
 * Readiness condition backed by [settled]; described as `layout_not_settled`.
 */
class LayoutNotSettled(private val settled: () -> Boolean) : Readiness {
    /**
     * Re-evaluates settled on every call; the result is never cached.
     */
    override fun isReady(): Boolean = settled.invoke()
    override fun describe(): String = "layout_not_settled"
}
