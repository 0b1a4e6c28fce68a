package app.config

/**
 * A record that CaptureConfig's filters see; one with a blank message is dropped.
 */
data class CaptureRecord(val message: String)
