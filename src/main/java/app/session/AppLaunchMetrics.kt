/*
 * Holds one app launch's three timings and its start type, all mutable.
 */
package app.session

internal data class AppLaunchMetrics(
    var timeToStart: Long,
    var timeToInitialDisplay: Long,
    var timeToInteractive: Long,
    var startType: String,
) {

    /**
     * Builds a map with one entry per property, keyed by that property's name.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "startType" to startType,
        "timeToStart" to timeToStart,
        "timeToInitialDisplay" to timeToInitialDisplay,
        "timeToInteractive" to timeToInteractive,
    )
}
