package app.session

internal class SortedContextIndex(
    val sorted: List<ScreenTransition>,
    val byContext: Map<Long, ScreenTransition>,
) {
    /**
     * The latest transition (sorted is in session-time order); null only for an empty sorted list.
     * DEFAULT holds FactStore.unknownRecord, so its first is never null.
     */
    val first: ScreenTransition? = sorted.lastOrNull()

    companion object {
        val DEFAULT = SortedContextIndex(listOf(FactStore.unknownRecord), mapOf(FactStore.unknownRecord.contextId to FactStore.unknownRecord))
    }
}
