package app.session

/**
 * Orders screen transitions by session time.
 */
internal class ContextComparator : Comparator<ScreenTransition> {
    override fun compare(a: ScreenTransition, b: ScreenTransition): Int =
        a.rawSessionTimeUs.compareTo(b.rawSessionTimeUs)
}
