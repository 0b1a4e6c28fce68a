package app.session

/**
 * Orders by [primary], then by context id when it finds two transitions equal.
 */
internal class TieBreakComparator(private val primary: Comparator<ScreenTransition>) : Comparator<ScreenTransition> {
    override fun compare(a: ScreenTransition, b: ScreenTransition): Int {
        val c = primary.compare(a, b)
        return if (c != 0) c else a.contextId.compareTo(b.contextId)
    }
}
