package app.overscroll

/**
 * The scroll motion seen so far: whether it is steady, and since when (uptime ms) it has been in
 * that state.
 */
internal data class SampleStrategy(
  val steady: Boolean,
  val startMs: Long
)
