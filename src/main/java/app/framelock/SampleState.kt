package app.framelock

/**
 * Outcome of one [BandTracker.refresh] pass.
 */
internal enum class SampleState {
  /** Nothing was sampled (no WebView, or the source failed). */
  NOT_SAMPLED,

  /** The sampled content differs from the last published set. */
  CHANGED,

  /** The sampled content equals the last published set. */
  UNCHANGED_VERIFIED,
}
