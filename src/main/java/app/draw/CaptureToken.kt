package app.draw

/**
 * Names one capture opened by DrawGate.beginCapture; numbered from 1.
 */
data class CaptureToken(val id: Long)
