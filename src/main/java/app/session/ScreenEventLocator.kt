/*
 * Turns a screen transition into an occlusion context by finding the transition in the fact log's
 * sorted snapshot and taking the screen name of the record just before it.
 */
package app.session

internal class ScreenEventLocator(val factLog: FactStore) {

    fun resolve(transition: ScreenTransition): ResolvedOcclusionContext {
        val records = factLog.snapshot.sorted
        // binary search by (rawSessionTimeUs, contextId); -1 when the transition is not in the log
        var low = 0
        var high = records.size - 1
        var idx = -1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val record = records[mid]
            val cmp = if (record.rawSessionTimeUs != transition.rawSessionTimeUs) {
                record.rawSessionTimeUs.compareTo(transition.rawSessionTimeUs)
            } else {
                record.contextId.compareTo(transition.contextId)
            }
            if (cmp == 0) {
                idx = mid
                break
            }
            if (cmp < 0) low = mid + 1 else high = mid - 1
        }
        // When the transition is missing (-1) or is the first record (0), there is no previous
        // record.
        val prev = if (idx > 0) records[idx - 1] else null
        return ResolvedOcclusionContext(
            contextId = transition.contextId,
            currentScreenName = transition.screenName,
            previousScreenName = prev?.takeIf { it.contextId != 0L }?.screenName
                ?.takeUnless { it == transition.screenName },
            descriptor = transition.occlusion,
            aliases = transition.occlusionAliases.filter { !it.isBlank() }
                .ifEmpty { listOf(transition.screenName) }
        )
    }
}
