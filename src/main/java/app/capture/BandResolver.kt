/*
 * Resolves a capture state from per-web-view band data and evidence. resolve gathers web view IDs
 * from both band lists in first-seen order and asks evidenceFor about each one. It runs
 * evaluateReason only on web views that have a signal or latched rects. Bands that pass become
 * lockable, while failures are stored per ID and merged through pickPriority into the lowest-code
 * cause. Any cause yields FailClosed carrying that map and the lockable bands; otherwise the
 * result is Locked, or Idle when nothing is lockable.
 */
package app.capture

import capture.BandInfo
import capture.FailureCause
import capture.toCode

internal object BandResolver {

    fun resolve(
        primaryBands: List<BandInfo>?,
        secondaryBands: List<BandInfo>?,
        answerTimeMs: Long?,
        nowMs: Long,
        markerReceived: Boolean,
        agentAllowed: Boolean,
        failClosed: Boolean,
        ignoreAgent: Boolean,
        evidenceFor: (Int) -> WebViewBandEvidence
    ): CaptureState {
        val webViewIds = LinkedHashSet<Int>()
        primaryBands?.forEach { webViewIds.add(it.webViewId) }
        secondaryBands?.forEach { webViewIds.add(it.webViewId) }

        if (webViewIds.isEmpty()) {
            // Parsed as (!ignoreAgent && agentAllowed) || failClosed, so ignoreAgent true with
            // failClosed false returns Idle, while failClosed true always reports NO_BANDS.
            val globalCause = if (!ignoreAgent && agentAllowed || failClosed) {
                FailureCause.NO_BANDS
            } else {
                return CaptureState.Idle
            }
            return CaptureState.FailClosed(globalCause)
        }

        val failurePerWebView = LinkedHashMap<Int, FailureCause>()
        val lockable = ArrayList<BandInfo>(webViewIds.size)
        var worstCause: FailureCause? = null
        for (webViewId in webViewIds) {
            val evidence = evidenceFor(webViewId)
            // Bands are looked up only in the primary list, so an ID present only in
            // secondaryBands has a null band here.
            val band = primaryBands?.firstOrNull { it.webViewId == webViewId }
            val hasLatchedRects = band?.rects?.isNotEmpty() == true
            // A web view with neither a signal nor latched rects is skipped, and only a pending
            // first answer records a cause for it.
            if (!evidence.hasAnySignal && !hasLatchedRects) {
                if (evidence.firstAnswerPending) {
                    failurePerWebView[webViewId] = FailureCause.FIRST_ANSWER_PENDING
                    worstCause = pickPriority(worstCause, FailureCause.FIRST_ANSWER_PENDING)
                }
                continue
            }
            val cause = evaluateReason(
                evidence = evidence,
                band = band,
                markerReceived = markerReceived,
                answerTimeMs = answerTimeMs,
                nowMs = nowMs
            )
            if (cause == null) {
                if (band != null) {
                    lockable += band
                }
                continue
            }
            failurePerWebView[webViewId] = cause
            worstCause = pickPriority(worstCause, cause)
        }

        // One failing web view fails the whole result, even when other web views are lockable.
        worstCause?.let {
            return CaptureState.FailClosed(it, failurePerWebView, lockable)
        }

        if (lockable.isEmpty()) {
            return CaptureState.Idle
        }
        return CaptureState.Locked(lockable)
    }

    fun pickNonEmpty(first: OcclusionSnapshot?, second: OcclusionSnapshot?): OcclusionSnapshot? {
        // Falls back to second whenever first is null or has no rects, even if second is empty as
        // well.
        return if (!first?.webViewRects.isNullOrEmpty()) {
            first
        } else {
            second
        }
    }

    /**
     * Checks run in a fixed order and the first failing one wins, so a missing latch hides every
     * later cause.
     */
    private fun evaluateReason(
        evidence: WebViewBandEvidence,
        band: BandInfo?,
        markerReceived: Boolean,
        answerTimeMs: Long?,
        nowMs: Long
    ): FailureCause? {
        val answerTs = answerTimeMs
        val latched = band?.rects
        // A push from the agent counts as a latch even when the band has no rects.
        val hasLatch = latched?.isNotEmpty() == true || evidence.agentPushed
        if (!hasLatch) {
            return FailureCause.AGENT_ABSENT
        }
        if (evidence.pixelsPending && !evidence.ghostAvailable) {
            return FailureCause.PIXEL_HANDOVER
        }
        if (!markerReceived) {
            return FailureCause.MARKER_MISS
        }
        // An answer time later than nowMs counts as stale; for example, answerTimeMs 1200 with
        // nowMs 1000 returns STALE_ID.
        if (answerTs == null || answerTs > nowMs) {
            return FailureCause.STALE_ID
        }
        if (band == null) {
            return FailureCause.NO_BAND_FOR_ID
        }
        if (latched == null) {
            return FailureCause.NO_LATCH
        }
        // An empty latch while the scanner sees rects is a conflict, except while pixels are
        // pending and a ghost is available.
        val inOnePassTrailWindow = evidence.pixelsPending && evidence.ghostAvailable
        if (latched.isEmpty() && evidence.scannerHasRects && !inOnePassTrailWindow) {
            return FailureCause.CONFLICT
        }
        return null
    }

    // The cause with the lower code takes precedence.
    private fun pickPriority(current: FailureCause?, candidate: FailureCause): FailureCause {
        // Equal codes keep current, so the first cause seen wins a tie.
        if (current == null || candidate.toCode() < current.toCode()) {
            return candidate
        }
        return current
    }
}
