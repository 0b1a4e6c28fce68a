package app.framelock

import android.view.Choreographer

/**
 * [FrameScheduler] that posts a one-shot callback on [Choreographer].
 *
 * [post] and [cancel] must run on the same Looper thread:
 * Choreographer.getInstance() binds to the calling thread's Looper.
 */
internal class FrameCallbackScheduler : FrameScheduler {

  private var callback: Choreographer.FrameCallback? = null

  override fun post(action: () -> Unit) {
    val cb = Choreographer.FrameCallback { action() }
    // Only the most recent callback is kept, so cancel removes just that one.
    callback = cb
    Choreographer.getInstance().postFrameCallback(cb)
  }

  override fun cancel() {
    callback?.let { Choreographer.getInstance().removeFrameCallback(it) }
    callback = null
  }
}
