package app.session

import rules.OcclusionRulesRepository

/** The container's occlusion resolver over the screenshot module's occlusion rules. */
internal class OcclusionResolver(@JvmField val rules: OcclusionRulesRepository)
