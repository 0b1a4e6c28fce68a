package app.privacy

/**
 * How a view came into the registry: registered by hand or found by a scan.
 */
enum class ViewDetectionMode {
    MANUAL,
    AUTO
}
