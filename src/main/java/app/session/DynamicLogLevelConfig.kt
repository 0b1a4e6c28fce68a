/*
 * Default soft and hard byte limits, plus integer thresholds paired with log levels from DEBUG at
 * 0 to ERROR at 120.
 */
package app.session

internal data class DynamicLogLevelConfig(
    val softLimitBytes: Long = 1_000_000L,
    val hardLimitBytes: Long = 1_200_000L,
    val thresholds: List<Pair<Int, LogLevel>> = listOf(
        0 to LogLevel.DEBUG,
        100 to LogLevel.INFO,
        110 to LogLevel.WARNING,
        120 to LogLevel.ERROR
    )
)
