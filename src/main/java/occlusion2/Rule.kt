package occlusion2

/**
 * One occlusion rule from one source: either for one screen or a default for all screens.
 */
sealed interface Rule {
    val source: RuleSource
    val kind: RuleKind
}
