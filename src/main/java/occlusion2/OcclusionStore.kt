/*
 * Contract for storing occlusion rules and looking them up per screen. hasViewLevel, getType and
 * findViewLevel all derive from getDecision, so an implementer supplies the decision lookup
 * itself.
 */
package occlusion2

internal interface OcclusionStore {
    fun addRule(rule: Rule)

    fun setType(type: EffectType, screenName: ScreenName?)

    fun setDefaultType(type: EffectType)
    fun hasViewLevel(screenName: ScreenName): Boolean =
        findViewLevel(screenName) != null
    fun clear()
    fun getType(screenName: ScreenName): FullKind? =
        getDecision(screenName).fullScreen
    fun getDecision(screenName: ScreenName): OcclusionDecision
    fun addScreens(screens: List<Rule>)
    fun removeScreens(screens: List<Rule>)
    fun findViewLevel(screenName: ScreenName): ViewKind? =
        getDecision(screenName).viewLevel
    fun setRules(rules: List<Rule>)
}
