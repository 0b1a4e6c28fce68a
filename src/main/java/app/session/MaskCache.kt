package app.session

/** Masking state cached for the engine, built once per container from its config and rules. */
class MaskCache(
    private val config: MaskConfig,
    private val rules: MaskRuleSet,
)
