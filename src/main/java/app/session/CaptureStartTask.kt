package app.session

internal class CaptureStartTask(private val captureManager: ScreenshotManager) : () -> Boolean {
    override fun invoke(): Boolean {
        // Falls back to true, so capture runs unless the check says otherwise.
        return captureManager.readBooleanOrDefault(true, SessionStateCheck(captureManager))
    }
}
