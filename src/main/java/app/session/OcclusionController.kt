package app.session

import rules.OcclusionRulesRepository

/** The container's occlusion controller: its resolver and the occlusion rules both read. */
internal class OcclusionController(
    @JvmField val resolver: OcclusionResolver,
    @JvmField val rules: OcclusionRulesRepository,
)
