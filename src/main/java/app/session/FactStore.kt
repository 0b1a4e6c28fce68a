/*
 * Stores session telemetry facts by type and keeps a sorted index of screen transitions that can
 * be read without a lock. addFact takes [lock] and routes each fact: transitions go to addRecord,
 * capture events to putLatest, occlusion changes to applyChange, and the rest are appended to
 * copy-on-write lists. Writers swap the whole volatile [snapshot], so findRecordAt and the
 * current-context reads see either the old index or the new one. sessionFacts, reset and
 * removeRecord run under the same lock.
 */
package app.session

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class FactStore : EventSink {

    // --- Appenders (one per fact type) ---
    // Concurrent structures for event facts — readers need no lock.

    private val byId = ConcurrentHashMap<Long, CaptureEvent>()
    private val recordsById = ConcurrentHashMap<Long, ScreenTransition>()
    internal val nextId = AtomicLong(1L)

    private val eventsLogged = CopyOnWriteArrayList<EventLogged>()
    private val internalEventsLogged = CopyOnWriteArrayList<InternalEventLogged>()
    private val anrsRecorded = CopyOnWriteArrayList<AnrRecorded>()
    private val caughtExceptions = CopyOnWriteArrayList<CaughtExceptionRecorded>()

    // Occlusion state uses plain ArrayList + LinkedHashMap and is only touched under [lock]
    private val changes = mutableListOf<OcclusionStateChanged>()
    private val entries = mutableMapOf<OcclusionKey, List<String>>()

    private val gesturesRecorded = CopyOnWriteArrayList<GestureRecorded>()
    private val gestureScreenActionUpdates = CopyOnWriteArrayList<GestureScreenActionUpdated>()
    private val gestureScreenActions = CopyOnWriteArrayList<GestureScreenActionNamed>()

    private val otherFacts = CopyOnWriteArrayList<OtherFact>()

    // --- Snapshot ---

    internal val lock = ReentrantLock()
    /**
     * Writers replace this index and never mutate it, always while holding [lock]; it is volatile
     * so unlocked readers get a fully built index.
     */
    @Volatile internal var snapshot: SortedContextIndex = SortedContextIndex.DEFAULT

    // --- Atomic rebuild + truncation ---

    fun reset() {
        lock.withLock { clearAll() }
    }

    /**
     * Drops the id from both maps. The index is rebuilt, with the contextId-0 sentinel put back,
     * only when a screen transition was actually removed.
     */
    fun removeRecord(id: Long) = lock.withLock {
        byId.remove(id)
        if (recordsById.remove(id) != null) {
            val m = HashMap(recordsById).apply { put(unknownRecord.contextId, unknownRecord) }
            snapshot = SortedContextIndex(m.values.sortedWith(comparator), m)
        }
    }

    /**
     * Must run under [lock], since [entries] and [changes] are plain collections. [changes] grows
     * only when the stored state actually changes.
     */
    private fun applyChange(e: OcclusionStateChanged) {
        val name = e.screenName?.takeIf { it.isNotBlank() } ?: "unknown"
        // Blanks are dropped, duplicates removed and the result sorted, so ["b","a","a"] and
        // ["a","b"] compare equal in the COVERED check.
        val exc = e.exclusions.filter { it.isNotBlank() }.distinct().sorted()
        val ev = e.copy(
            screenName = name,
            exclusions = exc,
        )
        when (ev.action) {
            OcclusionAction.COVERED -> {
                val k = OcclusionKey(ev.screenName ?: "unknown", ev.type, ev.source, ev.target)
                if (entries[k] == ev.exclusions) return // unchanged
                entries[k] = ev.exclusions
                changes += ev
            }
            OcclusionAction.CLEARED -> {
                if (entries.keys.none { it.matches(ev) }) return // orphan
                // Removes every key for which matches is true, so one clear can drop several
                // entries.
                entries.keys.removeAll { it.matches(ev) }
                changes += ev
            }
            OcclusionAction.UNCOVERED -> {
                val ukey = OcclusionKey(ev.screenName ?: "unknown", ev.type, ev.source, ev.target)
                val existing = entries.remove(ukey)
                // The exact key is tried first. For view-to-view changes it falls back to the
                // first entry with the same source, type and target under any screen name, and
                // removes that entry too.
                val oldKey = when {
                    existing != null -> ukey
                    ev.type == "view" && ev.target == "view" -> entries.keys
                        .firstOrNull { it.source == ukey.source && it.type == ukey.type && it.target == ukey.target }
                        ?.also { entries.remove(it) }
                    else -> null
                }
                // Nothing is recorded when no entry existed; a fallback hit is logged under the
                // screen name it was stored with.
                if (oldKey != null) {
                    changes += if (oldKey != ukey) ev.copy(screenName = oldKey.screenName) else ev
                }
            }
        }
    }

    /**
     * The caller must hold [lock], as addFact does. contextId 0 is reserved for the sentinel, and
     * an id already present is ignored, so each contextId enters the index once.
     */
    internal fun addRecord(record: ScreenTransition) {
        if (record.contextId == 0L) return
        if (recordsById.putIfAbsent(record.contextId, record) != null) return
        val current = snapshot
        // Incremental path: append at end
        if (comparator.compare(current.first, record) <= 0) {
            // Builds a new list instead of appending in place, so readers holding the previous
            // snapshot never see it change.
            val newList = ArrayList<ScreenTransition>(current.sorted.size + 1)
                .apply { addAll(current.sorted); add(record) }
            val newMap = HashMap(current.byContext).apply { put(record.contextId, record) }
            snapshot = SortedContextIndex(newList, newMap)
        } else {
            // Out-of-order: full rebuild including sentinel
            val m = HashMap(recordsById).apply { put(unknownRecord.contextId, unknownRecord) }
            snapshot = SortedContextIndex(m.values.sortedWith(comparator), m)
        }
    }

    // --- EventSink ---

    override fun addFact(fact: TelemetryEvent) {
        // A fact that matches none of the branches is ignored.
        lock.withLock {
            when (fact) {
                is ScreenTransition -> addRecord(fact)
                is CaptureEvent -> putLatest(fact)
                is EventLogged -> eventsLogged += fact
                is InternalEventLogged -> internalEventsLogged += fact
                is AnrRecorded -> anrsRecorded += fact
                is CaughtExceptionRecorded -> caughtExceptions += fact
                is OcclusionStateChanged -> applyChange(fact)
                is GestureRecorded -> gesturesRecorded += fact
                is GestureScreenActionUpdated -> gestureScreenActionUpdates += fact
                is GestureScreenActionNamed -> gestureScreenActions += fact
                is OtherFact -> otherFacts += fact
            }
        }
    }

    /**
     * Per id keeps the entry with the lowest priority; sequence breaks ties.
     * Lock-free CAS retry keeps the update consistent regardless of thread interleaving.
     */
    private fun putLatest(f: CaptureEvent) {
        // A newcomer wins only with a smaller timestampMs, or an equal one and a smaller
        // captureTimestampNs: against (100, 7), both (90, 9) and (100, 5) replace it, (120, 1)
        // does not. If another thread changes the entry first, putIfAbsent or replace fails and
        // the loop reads again.
        while (true) {
            val cur = byId[f.contextId]
            if (cur == null || f.timestampMs < cur.timestampMs || (f.timestampMs == cur.timestampMs && f.captureTimestampNs < cur.captureTimestampNs)) {
                if (cur == null) {
                    if (byId.putIfAbsent(f.contextId, f) == null) break
                } else if (byId.replace(f.contextId, cur, f)) break
            } else break
        }
    }

    // --- Contract reads ---

    /** Binary search for the last record whose session time is not after [timeUs]. */
    fun findRecordAt(timeUs: Long): ScreenTransition? {
        // Reads the volatile snapshot once, so the whole search runs on one list even if a writer
        // swaps the index. The search assumes the list ascends by rawSessionTimeUs.
        val sorted = snapshot.sorted
        if (sorted.isEmpty()) return null
        var high = sorted.size - 1
        var low = 0
        var found = -1
        while (low <= high) {
            // ushr keeps the midpoint non-negative even if low + high overflows Int.
            val mid = (low + high) ushr 1
            // A match moves the search right, so among equal times the last one wins. With times
            // [0, 100, 250], timeUs 120 gives found = 1 (the 100 record); timeUs -5 returns null.
            if (sorted[mid].rawSessionTimeUs <= timeUs) {
                low = mid + 1
                found = mid
            } else {
                high = mid - 1
            }
        }
        return if (found >= 0) sorted[found] else null
    }

    /**
     * Returns the live copy-on-write list, not a copy. Iterating it still sees a stable snapshot.
     */
    fun gestures(): List<GestureRecorded> = gesturesRecorded

    fun currentContextId() = snapshot.first?.contextId

    fun currentScreenName() = snapshot.first?.screenName

    /** The facts as the timeline projection reads them; screens in session-time order. */
    fun sessionFacts(): SessionFacts = lock.withLock {
        // Holding the lock copies every list, including the plain [changes], at one consistent
        // point. Of the other facts, only RageTapFact instances are passed on.
        SessionFacts(
            snapshot.sorted, eventsLogged.toList(), internalEventsLogged.toList(), anrsRecorded.toList(),
            caughtExceptions.toList(), changes.toList(), gesturesRecorded.toList(),
            gestureScreenActionUpdates.toList(), gestureScreenActions.toList(),
            otherFacts.filterIsInstance<RageTapFact>(),
        )
    }

    // --- Bulk operations ---

    private fun clearAll() {
        // Also sets the counter back to 1 and installs the default index, matching a freshly
        // constructed store.
        byId.clear()
        recordsById.clear()
        eventsLogged.clear(); internalEventsLogged.clear(); anrsRecorded.clear(); caughtExceptions.clear()
        changes.clear(); entries.clear()
        gesturesRecorded.clear(); gestureScreenActionUpdates.clear(); gestureScreenActions.clear(); otherFacts.clear()
        snapshot = SortedContextIndex.DEFAULT
        nextId.set(1L)
    }

    companion object {
        /**
         * Sentinel transition with contextId 0 and session time 0, added back on every full
         * rebuild. addRecord refuses contextId 0, so no real record can replace it.
         */
        val unknownRecord = ScreenTransition(
            contextId = 0L,
            screenName = "unknown",
            rawSessionTimeUs = 0,
            isUserTagged = false,
            tagger = null,
            occlusion = null,
            ignoreGesture = false,
            occlusionAliases = emptyList(),
        )
        private val comparator: Comparator<ScreenTransition> = TieBreakComparator(ContextComparator())
    }
}
