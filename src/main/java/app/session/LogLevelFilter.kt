package app.session

/**
 * Decides whether a log line may be buffered.
 *
 * The effective threshold is the lower level number of the customer-configured
 * level and the level configured for the current file usage. A log is kept iff
 * `level_number <= effective_threshold`.
 */
internal class LogLevelFilter(
    val config: DynamicLogLevelConfig,
    val fileSizeProvider: FileSizeSource,
    val settingsLogLevelProvider: SettingsLogLevelProvider
) {
    /**
     * Check if a log at the given level should be buffered.
     *
     * @param level The [LogLevel] of the log
     * @return true if the log should enter the buffer
     */
    fun shouldLog(level: LogLevel): Boolean {
        // A customer level that matches no LogLevel falls back to DEBUG.
        val customerLevel = ServiceContainer.getInstance().logLevel
        val customerThreshold = (LogLevel.entries.find {
            it.value == customerLevel
        } ?: LogLevel.DEBUG).value

        val currentFileSize = fileSizeProvider.size()
        val backendLimit = config.softLimitBytes
        // Integer percent, truncated: 750 bytes against a 1000-byte soft limit gives 75, and 999
        // gives 99. A limit of 0 or less gives 0, which avoids dividing by zero.
        val usagePercent = if (backendLimit > 0) {
            (currentFileSize * 100 / backendLimit).toInt()
        } else {
            0
        }
        
        // Get effective backend threshold based on usage
        val backendThreshold = getEffectiveLogLevel(usagePercent).value

        // The lower (stricter) threshold wins.
        val effectiveThreshold = minOf(customerThreshold, backendThreshold)
        
        return level.value <= effectiveThreshold
    }
    
    /**
     * Get the effective backend log level threshold based on current file usage.
     * 
     * @param usagePercent Current file usage percentage
     * @return The appropriate log level threshold
     */
    private fun getEffectiveLogLevel(usagePercent: Int): LogLevel {
        // Uses the entry with the highest percentage not above usage. With entries at 0, 50 and 80
        // and usage 75, the 50 entry applies. If none apply, DEBUG.
        return config.thresholds
            .filter { it.first <= usagePercent }
            .maxByOrNull { it.first }
            ?.second ?: LogLevel.DEBUG
    }
}
