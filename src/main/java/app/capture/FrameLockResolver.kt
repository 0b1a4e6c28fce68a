package app.capture

import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import app.framelock.AnswerState
import app.framelock.FrameLockLog
import app.framelock.LayoutCache
import capture.BandInfo
import capture.ComposeGroup
import capture.FailureCause
import capture.MarkerSource
import capture.WebViewAgentPush
import capture.WebViewGeometrySample
import occlusion.OcclusionManager

/**
 * Resolves the per-frame WebView frame-lock outcome: which bands and handover ghosts are drawn,
 * and what is covered when locking fails. Sources are provider lambdas with neutral defaults.
 */
internal class FrameLockResolver(
  /** The agent's layout cache. */
  private val agentStore: () -> LayoutCache,
  /** The scanner's last result, if any. */
  private val scannerCache: () -> MarkerSource?,
  private val telemetry: CaptureReporter,
  private val diagnosticsEnabled: () -> Boolean,
  private val clock: () -> Long = { SystemClock.uptimeMillis() },
  /** Whether pixels are still awaited for this WebView at the given time. */
  private val pixelHandoverPending: (Int, Long) -> Boolean = { _, _ -> false },
  /** Frozen ghost material for this WebView this frame. */
  private val handoverGhost: (Int, Long) -> BandInfo? = { _, _ -> null },
  /** Whether a capture surface is currently on screen. */
  private val webViewOnScreen: () -> Boolean = { false },
  /** Recent WebView geometry samples. */
  private val recentWebViewGeometry: () -> List<WebViewGeometrySample> = { emptyList() },
  private val backstop: TraceSpanBinder = TraceSpanBinder(),
) {

  companion object {
    /**
     * Each lambda calls peekInstance when it runs, so each call reads the current instance.
     */
    fun create(telemetry: CaptureReporter): FrameLockResolver = FrameLockResolver(
      agentStore = { OcclusionManager.getInstance().getTimer() },
      scannerCache = { OcclusionManager.getInstance().getThrottleHandle() },
      telemetry = telemetry,
      diagnosticsEnabled = { FeatureFlags.isEnabled("webview_occlusion_diagnostics") },
      pixelHandoverPending = { i, l -> OcclusionManager.getInstance().getOcclusionController()?.isAwaitingPixels(i, l) ?: false },
      handoverGhost = { i, l -> OcclusionManager.getInstance().getOcclusionController()?.takeReadyBands(i, l) },
      // True while the occlusion controller reports a recent capture.
      webViewOnScreen = { OcclusionManager.getInstance().getOcclusionController()?.hasRecentCapture(SystemClock.uptimeMillis()) ?: false },
      recentWebViewGeometry = { OcclusionManager.getInstance().getOcclusionController()?.recentGeometry(SystemClock.uptimeMillis()) ?: emptyList() },
    )
  }

  /** Total rects of the groups whose band carries an agent push. */
  private fun List<Pair<BandInfo, ComposeGroup>>.countRects(): Int =
    sumOf { (k_, j_) -> if (k_.rects == null) 0 else j_.rects.size }

  /**
   * Fills a fail-closed outcome that has no cover rects yet: each failing WebView's band rect,
   * united with its recent geometry rect. With no failing ids, all recent geometry rects are
   * used. If any failing WebView has no rect, or nothing is known, the whole frame is covered.
   */
  private fun mergeLockedRects(
    f2: WebViewFrameLockOutcome,
    a: CaptureState.FailClosed?,
    list: List<BandInfo>?,
  ): WebViewFrameLockOutcome {
    // Only a fail-closed outcome that has no cover yet is filled; an outcome that already carries
    // covers is returned as is.
    if (a == null || f2.failure == null || f2.coverWholeFrame || f2.coverRects.isNotEmpty()) return f2
    val map = snapshotWebViewRects()
    val set = a.causesByWebView.keys
    if (set.isEmpty()) {
      // With no per-WebView causes, every known geometry rect is covered, or the whole frame when
      // none are known.
      return if (map.values.map { Rect(it) }.isNotEmpty()) f2.copy(coverRects = map.values.map { Rect(it) }) else f2.copy(coverWholeFrame = true)
    }
    val list1 = ArrayList<Rect>()
    for (intValue in set) {
      // Copies are taken so that union never mutates a rect held by a band or the geometry map.
      var rect1: Rect? = list?.find { it.webViewId == intValue }?.screenRect?.let { Rect(it) }
      val rect2 = map.get(intValue)
      val rect: Rect? = if (rect2 != null) Rect(rect2) else null
      if (rect1 != null && rect != null) rect1.union(rect)
      else if (rect1 == null) rect1 = rect
      if (rect1 != null) list1.add(rect1)
    }
    // If any failing WebView has no rect at all, partial covers are dropped and the whole frame is
    // covered instead.
    return if (list1.size == set.size) f2.copy(coverRects = list1) else f2.copy(coverWholeFrame = true, coverRects = emptyList())
  }

  /**
   * Adds cover rects for the WebViews of [set] that the agent cache marks ready (reported as
   * JS_DISABLED): the WebView's band rect from [list] if it has a band, else its recent geometry
   * rect. If any of them has no rect, the whole frame is covered.
   */
  private fun applyFallbackRects(
    f2: WebViewFrameLockOutcome,
    set: Set<Int>,
    list: List<BandInfo>?,
  ): WebViewFrameLockOutcome {
    // Fallback covers are added only to an outcome that is not failing and not already covering
    // the whole frame.
    if (f2.failure != null || f2.coverWholeFrame) return f2
    val z_ = agentStore()
    val list1 = ArrayList<Int>()
    for (o in set) { if (z_.jsDisabled.contains(o)) list1.add(o) }
    if (list1.isEmpty()) return f2
    val map = snapshotWebViewRects()
    val list2 = ArrayList<Rect>()
    for (intValue in list1) {
      val rect = list?.firstOrNull { it.webViewId == intValue }?.let { Rect(it.screenRect) }
                 ?: map.get(intValue)?.let { Rect(it) }
      if (rect != null) list2.add(rect)
    }
    // The skip reason is recorded whenever a ready WebView is present, even if the whole frame
    // ends up covered.
    telemetry.recordSkipReason("JS_DISABLED")
    // Existing cover rects are kept and the new ones are appended.
    return if (list2.size == list1.size) f2.copy(coverRects = f2.coverRects + list2) else f2.copy(coverWholeFrame = true, coverRects = emptyList())
  }

  /**
   * Fail closed with cause [f]: cover all recent WebView geometry rects, or the whole frame when
   * none are known.
   */
  private fun failClosedResult(f: FailureCause): WebViewFrameLockOutcome {
    val values = snapshotWebViewRects().values
    val list = ArrayList<Rect>(values.size)
    for (rect in values) list.add(Rect(rect))
    return if (list.isNotEmpty()) WebViewFrameLockOutcome(failure = f, coverRects = list) else WebViewFrameLockOutcome(failure = f, coverWholeFrame = true)
  }

  // ---- observation sources for the evidence state machine ----------------------------------

  /**
   * Whether this WebView still awaits its first geometry answer: ANSWERED -> false; PENDING and
   * EXPIRED (3000ms since the first wait) -> true. The first expiry per WebView is reported once.
   */
  private fun resolveAnswerState(
    z_: LayoutCache,
    i: Int,
    l: Long,
  ): Boolean {
    val state: AnswerState = when {
      z_.answered.containsKey(i) -> AnswerState.ANSWERED
      else -> {
        // putIfAbsent keeps the first wait time and returns null on the first call, so the age
        // starts at 0. Example: first wait at 1000 and now 4000 gives 3000, which is EXPIRED.
        val number = z_.stale.putIfAbsent(i, l)
        if (l - (number ?: l) >= 3000L) AnswerState.EXPIRED else AnswerState.PENDING
      }
    }
    return when (state) {
      AnswerState.ANSWERED -> false
      AnswerState.PENDING -> true
      AnswerState.EXPIRED -> {
        // The add succeeds only the first time for an id, so the expiry is reported once per
        // WebView while every later frame still reads as awaiting.
        if (z_.visible.add(i)) {
          telemetry.recordCaptureStart()
          if (diagnosticsEnabled()) Log.d("UXCam-FrameLock", ("SKIP " + "FIRST-ANSWER-EXPIRED wv=" + i) + " afterMs=3000 (still failing closed; the WebView fallback is active)")
        }
        true
      }
    }
  }

  /** Pairs each band with its overlay group, dropping bands that yield none. */
  private fun collectPairs(bands: List<BandInfo>): List<Pair<BandInfo, ComposeGroup>> {
    val list4 = ArrayList<Pair<BandInfo, ComposeGroup>>()
    for (k_ in bands) {
      val j_ = buildOutcome(k_)
      if (j_ != null) list4.add(k_ to j_)
    }
    return list4
  }

  private fun collectBands(
    set: Set<Int>,
    l: Long,
  ): List<Pair<BandInfo, ComposeGroup>> {
    if (set.isEmpty()) return emptyList()
    val list = ArrayList<Pair<BandInfo, ComposeGroup>>()
    for (intValue in set) {
      val k_ = handoverGhost(intValue, l)
      val j_ = if (k_ != null) buildOutcome(k_) else null
      if (k_ != null && j_ != null) list.add(k_ to j_)
    }
    return list
  }

  private fun logResolution(
    j2_: CaptureState,
    q1: ResolvedFrame?,
    list: List<BandInfo>?,
    l: Long?,
    f2_: WebViewFrameLockOutcome,
    list1: List<ComposeGroup>,
  ) {
    val i = q1?.frameId ?: 0
    for (k_ in list ?: emptyList()) {
      for ((i1, k2_) in computeRectInfos(k_).withIndex()) {
        FrameLockLog.logProjection(i, k_, i1, k2_.documentRect, k2_.translatedScreenRect, k2_.projectedScreenRect, k2_.clippedScreenRect, k2_.stretched)
      }
    }
    val a_ = j2_ as? CaptureState.FailClosed
    val f_ = a_?.cause
    val k_ = list?.firstOrNull()
    val d_ = k_?.let { agentStore().pushes.get(it.webViewId) }
    val z1 = f_ == null
    val integer = d_?.agentScrollYDevicePx
    val i1 = f2_.rects.sumOf { it.rects.size }
    val i2 = list1.sumOf { it.rects.size }
    val l1 = q1?.maxBandAgeMs
    val l2 = q1?.ringPeriodEstimateMs
    // -1 means there is no push or the push has no positive capture time.
    val l3: Long = if (d_ != null && d_.capturedAtMs > 0L) clock() - d_.capturedAtMs else -1L
    // -1 marks a whole-frame cover.
    val i3 = if (f2_.coverWholeFrame) -1 else f2_.coverRects.size
    // Lag is the band scroll minus the agent scroll. Example: 1200 - 1180 gives 20px.
    val o: Int? = if (k_ != null && integer != null) k_.scrollY - integer else null
    val builder = StringBuilder("RESOLVE locked=").append(z1).append(" cause=")
    val s = f_?.name ?: "-"
    val builder1 = builder.append(s).append(" ageMs=").append(l ?: "-").append(" bands=").append(if (list != null) list.size else 0).append(" rectsDrawn=").append(i1).append(" ghostRects=").append(i2).append(" fallbackCovers=").append(i3).append(" scrollY=").append(k_?.scrollY ?: "-").append(" agentScrollY=").append(integer ?: "-").append(" agentScrollLagPx=").append(o ?: "-").append(" maxAge=").append(l1 ?: "-").append(" ring=")
    val s1 = if (l2 != null) { if (l2 == Long.MAX_VALUE) "inf" else l2.toString() } else "-"
    val bound = if (l1 != null && l2 != null) {
      // An infinite ring period, or a maximum age below it, counts as flat. Example: maxAge 2000
      // and ring 3000 gives flat.
      if (l2 == Long.MAX_VALUE) "flat"
      else if (l1 < l2) "flat"
      else if (l1 > l2) "ring"
      else "equal"
    } else "-"
    Log.d("UXCam-FrameLock", builder1.append(s1).append(" bound=").append(bound).append(" sinceArmMs=- agentAgeMs=").append(l3).append(" (informational; NOT occlusion error)").toString())
    // The counters are shared, so each increment and the log line that reads them happen under one
    // lock.
    synchronized(FrameLockLog) {
      FrameLockLog.projectionLogs++
      if (f_ != null) FrameLockLog.pushLogs++
      Log.d("UXCam-FrameLock", "FRAME " + (if (f_ == null) "locked" else "FAILED=" + f_.name) + " [evidenceFrames=" + FrameLockLog.projectionLogs + " failed=" + FrameLockLog.pushLogs + ']')
    }
  }

  private fun collectWebViewIds(
    list: List<BandInfo>?,
    list1: List<BandInfo>?,
  ): Set<Int> {
    // Insertion order is kept, and ids present in both lists appear once.
    val set = LinkedHashSet<Int>()
    if (list != null) { for (k_ in list) { set.add(k_.webViewId) } }
    if (list1 != null) { for (k_ in list1) { set.add(k_.webViewId) } }
    return set
  }

  /**
   * Current WebView rects by id from the recent geometry samples; empty when the source throws.
   */
  private fun snapshotWebViewRects(): Map<Int, Rect> {
    // If the geometry source throws, the map is empty, so callers fall back to covering the whole
    // frame.
    return try {
      val map = LinkedHashMap<Int, Rect>()
      for (h in recentWebViewGeometry()) {
        (h.webViewId to Rect(h.screenRect)).let { n_ -> map.put(n_.first, n_.second) }
      }
      map
    } catch (e1: Throwable) { emptyMap() }
  }

  // ---- stage orchestration ------------------------------------------------------------------

  /**
   * Syncs the backstop with the frame's WebView ids and failures and reports whether the
   * backstop accepted every failure. False when nothing failed.
   */
  private fun syncBackstop(
    a: CaptureState.FailClosed?,
    set: Set<Int>,
  ): Boolean {
    val map: Map<Int, FailureCause> = a?.causesByWebView ?: emptyMap()
    // Backstop state for ids not in this frame is dropped, and streaks are cleared for ids that
    // did not fail this frame.
    backstop.retainVisible(set)
    for (intValue in set) {
      if (!map.containsKey(intValue)) backstop.clearStreak(intValue)
    }
    // With no failures the result is false, so the caller records no skip reason.
    if (map.isEmpty()) return false
    var z = true
    // There is no early exit, so every failure is recorded even after the backstop rejects one.
    for ((k, v) in map) { if (!backstop.recordFailure(k, v)) z = false }
    return z
  }

  /** Whether any scanner group has rectangles. */
  private fun hasVisibleBands(): Boolean {
    val groups = scannerCache()?.getSnapshots()
    if (groups != null && groups.isNotEmpty()) {
      for (j in groups) if (j.rects.isNotEmpty()) return true
    }
    return false
  }

  /**
   * Evidence for one WebView. Never fails: a thrown read yields "scanner has rects, agent gone".
   */
  private fun buildFrameState(
    i: Int,
    l: Long,
  ): WebViewBandEvidence {
    return try {
      val z_ = agentStore()
      val containsKey = z_.pushes.containsKey(i)
      val d_ = z_.pushes.get(i)
      val z = d_?.rects?.isNotEmpty() == true
      val i_ = scannerCache()
      val j_ = i_?.get(i)
      val z1 = j_?.rects?.isNotEmpty() == true
      val longValue = clock()
      val number = z_.durations.get(i)
      // A read counts as fresh within 3000ms of the time findViewState stored. Example: stored
      // 5000, now 7500 gives 2500, so it is fresh.
      val z2 = if (number != null) longValue - number <= 3000L else false
      val booleanValue = pixelHandoverPending(i, l)
      val z3 = this.handoverGhost(i, l) != null
      val f1 = this.resolveAnswerState(z_, i, l)
      WebViewBandEvidence(containsKey, z, z1, z2, booleanValue, z3, f1)
    } catch (e1: Throwable) {
      // This fallback evidence reports no agent push and scanner rects present; the other fields
      // keep their defaults.
      WebViewBandEvidence(agentPushed = false, agentHasRects = false, scannerHasRects = true)
    }
  }

  /**
   * Resolves the agent's kept layout for WebView [i] and, when it has rects, stores the read
   * time for it. `null` when nothing is kept or the read fails.
   */
  fun findViewState(i: Int): WebViewAgentPush? {
    return try {
      val d_ = agentStore().resolveLayout(i, clock())
      if (d_ != null && d_.rects.isNotEmpty()) {
        val z_ = agentStore()
        val longValue = clock()
        // This stored time feeds the 3000ms freshness check in buildFrameState.
        z_.durations.put(i, longValue)
      }
      d_
    } catch (e1: Throwable) { null }
  }

  /** Count of kept rects the agent cache reports for WebView [i] now; 0 on failure. */
  fun sampleAgent(i: Int): Int {
    return try {
      val z_ = agentStore()
      val l = clock()
      z_.countKeptRects(i, l)
    } catch (e1: Throwable) { 0 }
  }

  /**
   * Resolves the frame's outcome. Never throws: any failure fails closed with INTERNAL_ERROR,
   * covering all known WebView rects or the whole frame.
   */
  fun resolve(q1: ResolvedFrame?, d1: OcclusionSnapshot?): WebViewFrameLockOutcome {
    var f2_: WebViewFrameLockOutcome
    try {
      val list: List<BandInfo>? = q1?.webViewBands
      // Band age is now minus the capture time, and null without a frame.
      val l: Long? = q1?.webViewBandsCapturedAtMs?.let { clock() - it }
      // One time base serves every WebView: stored time first, then pixels-ready time, then now.
      val longValue: Long = q1?.webViewBandsStoredAtMs ?: (q1?.pixelsReadyAtMs ?: clock())
      val list1 = d1?.webViewScreenBands
      // A frame without a maximum band age uses 2000ms.
      val l2: Long = q1?.maxBandAgeMs ?: 2000L
      val o = this.hasVisibleBands()
      val booleanValue = this.webViewOnScreen()
      val z1 = list != null || d1?.webViewScreenBands != null
      val j2_ = BandResolver.resolve(list, list1, l, l2, list != null, o, booleanValue, z1, { i2 -> this.buildFrameState(i2, longValue) })
      val set = this.collectWebViewIds(list, list1)
      val m = this.syncBackstop(j2_ as? CaptureState.FailClosed, set)
      // When locking fails, ghosts are also looked up for failing ids that are not among this
      // frame's band ids.
      val list2 = this.collectBands(if (j2_ is CaptureState.FailClosed) set.union(j2_.causesByWebView.keys) else set, longValue)
      val list3: List<ComposeGroup> = list2.map { it.second }
      val f2_1: WebViewFrameLockOutcome = when (j2_) {
        is CaptureState.Idle ->
          // Nothing to lock: only the handover ghosts are drawn.
          WebViewFrameLockOutcome(rects = list3, stretchedRects = list2.countRects())
        is CaptureState.Locked -> {
          // Lockable bands first, then the handover ghosts.
          val list4 = this.collectPairs(j2_.bands)
          val list5 = list4.map { it.second } + list3
          WebViewFrameLockOutcome(rects = list5, stretchedRects = list4.countRects() + list2.countRects())
        }
        is CaptureState.FailClosed -> {
          // Report the cause; the skip reason only when the backstop accepted every failure.
          telemetry.recordWarning(j2_.cause.name)
          if (m) telemetry.recordSkipReason(j2_.cause.name)
          val list4 = this.collectPairs(j2_.lockable)
          val list5 = list4.map { it.second } + list3
          WebViewFrameLockOutcome(rects = list5, failure = j2_.cause, stretchedRects = list4.countRects() + list2.countRects())
        }
      }
      // Merge runs first so failures get their cover rects; the fallback then only changes
      // outcomes with no failure, because it returns any failing outcome unchanged.
      val f2__ = applyFallbackRects(mergeLockedRects(f2_1, j2_ as? CaptureState.FailClosed, list), set, list) // fallback rects after the locked-bands merge
      f2_ = f2__
      if (list3.isNotEmpty()) telemetry.recordRetryCount(list3.sumOf { it.rects.size })
      if (diagnosticsEnabled()) {
        // Logging is skipped only for an idle frame with no ghosts and no added covers; the
        // identity check works because both helpers return the same instance when they change
        // nothing.
        if (j2_ is CaptureState.Idle && list3.isEmpty() && f2_ === f2_1) {} else {
          this.logResolution(j2_, q1, list, l, f2_, list3)
        }
      }
    } catch (e1: Throwable) {
      telemetry.recordWarning("INTERNAL_ERROR")
      // The catch covers the whole frame or all known WebView rects, so this method never throws.
      f2_ = failClosedResult(FailureCause.INTERNAL_ERROR)
    }
    return f2_
  }
}
