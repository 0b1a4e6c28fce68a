package app.framelock

import android.view.View
import android.view.ViewGroup

/**
 * Hands the attached [ViewGroup] to [owner] so it can size itself and register
 * its pre-draw listener.
 */
internal class OverlayAttachListener(
    private val owner: FrameOverlayDrawable,
) : View.OnAttachStateChangeListener {
    /**
     * Views that are not a ViewGroup are ignored; detaching leaves cleanup to
     * FrameOverlayDrawable.detach.
     */
    override fun onViewAttachedToWindow(v: View) {
        (v as? ViewGroup)?.let { owner.attach(it) }
    }

    override fun onViewDetachedFromWindow(v: View) {
    }
}
