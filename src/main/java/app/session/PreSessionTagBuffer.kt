package app.session

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * In-memory queue of pending tags; every access is guarded by a lock.
 */
class PreSessionTagBuffer {

    /**
     * Insertion order is kept, so taken tags come out oldest first.
     */
    val pendingSubmissions = ArrayDeque<PendingTag>()
    val lock = ReentrantLock()

    /**
     * Removes and returns the pending tags whose [PendingTag.localSessionId] matches
     * [resolvedLocalSessionId], or all pending tags when it is null.
     */
    fun takePendingByTag(resolvedLocalSessionId: String?): List<PendingTag> =
        lock.withLock {
            // A null id drains every queued tag whatever its session.
            if (resolvedLocalSessionId == null) {
                if (pendingSubmissions.isEmpty()) return@withLock emptyList()
                val taken = pendingSubmissions.toList()
                pendingSubmissions.clear()
                return@withLock taken
            }

            if (pendingSubmissions.isEmpty()) return@withLock emptyList()

            // Removing through the iterator leaves unmatched tags in their original order.
            val matching = ArrayList<PendingTag>()
            val iterator = pendingSubmissions.iterator()
            while (iterator.hasNext()) {
                val pending = iterator.next()
                if (pending.localSessionId == resolvedLocalSessionId) {
                    matching.add(pending)
                    iterator.remove()
                }
            }
            matching
        }

    /**
     * Adds [pending]. An auto tag is dropped when a named manual tag for the same activity and
     * session is already queued; a named manual tag replaces matching auto tags. Identical
     * entries are replaced.
     */
    fun enqueue(pending: PendingTag) {
        lock.withLock {
            // An activity hash of 0 on either side matches any activity in both checks.
            if (pending.mode == SubmissionMode.AUTO &&
                pendingSubmissions.any { existing ->
                    val hasName =
                        !existing.providedName.isNullOrBlank()
                    existing.mode == SubmissionMode.MANUAL &&
                        hasName &&
                        (existing.activityHash == pending.activityHash ||
                            existing.activityHash == 0 ||
                            pending.activityHash == 0) &&
                        existing.localSessionId == pending.localSessionId
                }
            ) {
                // The auto tag is dropped because a named manual tag for it is already queued.
                return
            }
            // Removal runs before the add, so the new tag is last and no identical copy stays
            // behind.
            pendingSubmissions.removeAll { existing ->
                isSameSubmission(existing, pending) ||
                    (existing.mode == SubmissionMode.AUTO &&
                        pending.mode == SubmissionMode.MANUAL &&
                        !pending.providedName.isNullOrBlank() &&
                        (existing.activityHash == pending.activityHash ||
                            existing.activityHash == 0 ||
                            pending.activityHash == 0) &&
                        existing.localSessionId == pending.localSessionId)
            }
            pendingSubmissions.add(pending)
        }
    }

    /**
     * True when both tags have the same fields.
     */
    private fun isSameSubmission(left: PendingTag, right: PendingTag): Boolean =
        left.activityHash == right.activityHash &&
            left.mode == right.mode &&
            left.source == right.source &&
            left.providedName == right.providedName &&
            left.tagger == right.tagger &&
            left.localSessionId == right.localSessionId
}
