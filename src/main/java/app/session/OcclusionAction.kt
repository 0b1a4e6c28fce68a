package app.session

/**
 * What an occlusion fact reports: a rule covering a screen, its removal, or a clear of all rules
 * from one source.
 */
enum class OcclusionAction {
    COVERED,
    UNCOVERED,
    CLEARED,
}
