package app.session

class CaptureStartTask(private val captureManager: SessionController) : () -> Boolean {
    override fun invoke(): Boolean {
        // Falls back to true, so capture runs unless the config value says otherwise.
        return captureManager.readBooleanOrDefault(true, ConfigGetter(captureManager))
    }
}
