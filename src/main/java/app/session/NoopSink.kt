package app.session

/** The trigger of an automatic restart when the app returns to the foreground. */
object NoopSink : Trigger() {
    override fun toString(): String = "ForegroundResume"
}
