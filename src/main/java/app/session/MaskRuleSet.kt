package app.session

/** The masking rules the container's mask cache starts from. */
class MaskRuleSet
