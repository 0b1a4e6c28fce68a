package app.session

internal class SortedContextIndex(
    val sorted: List<ScreenTransition>,
    val byContext: Map<String, ScreenTransition>,
) {
    /**
     * Null only for an empty sorted list. DEFAULT holds FactLog.unknownRecord, so its first is
     * never null.
     */
    val first: ScreenTransition? = sorted.firstOrNull()

    companion object {
        val DEFAULT = SortedContextIndex(listOf(FactLog.unknownRecord), mapOf(FactLog.unknownRecord.contextId to FactLog.unknownRecord))
    }
}
