package app.session

/**
 * Rage-tap detection settings from the verify response's `rage` array: taps needed, the time
 * window in milliseconds, and the allowed imprecision in percent.
 */
internal data class RageConfig(
    val clicks: Int,
    val timePeriodMillis: Int,
    val imprecisionPercent: Int
) {
    companion object {
        /** The values SettingsApplier falls back on for each missing element. */
        @JvmField
        val DEFAULT = RageConfig(3, 500, 50)
    }
}
