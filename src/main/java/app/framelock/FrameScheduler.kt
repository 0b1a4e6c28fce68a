package app.framelock

/**
 * Runs an action once on a coming frame; cancel drops the one still waiting.
 */
internal interface FrameScheduler {
  fun post(action: () -> Unit)

  fun cancel()
}
