package occlusion2

/**
 * Where a rule came from, in lookup priority: api first, then manual, then config.
 */
enum class RuleSource {
    API,
    MANUAL,
    CONFIG
}
