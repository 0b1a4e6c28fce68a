/*
 * Pairs a rule's source and kind with one target screen.
 */
package occlusion2

data class ScreenRule(
    override val source: RuleSource,
    override val kind: RuleKind,
    val screen: ScreenName,
) : Rule
