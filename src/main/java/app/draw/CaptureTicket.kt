package app.draw

import android.graphics.Rect

/**
 * Handed out by DrawGate.takeTicket: the capture's token and the rects kept for it.
 */
data class CaptureTicket(val token: CaptureToken, val rects: List<Rect>)
