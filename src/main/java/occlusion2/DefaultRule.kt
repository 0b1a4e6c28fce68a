/*
 * Rule not tied to one screen, carrying screen names to exclude.
 */
package occlusion2

internal data class DefaultRule(
    override val source: RuleSource,
    override val kind: RuleKind,
    val excluded: Set<ScreenName> = emptySet()
) : Rule
