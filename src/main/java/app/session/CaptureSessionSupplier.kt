package app.session

/**
 * The screen tagging coordinator's clock: microseconds into the current session, read from the
 * container's session clock on every call.
 */
internal class CaptureSessionSupplier(private val container: ServiceContainer) : () -> Long {
    override fun invoke(): Long = container.sessionClock().elapsedMicros()
}
