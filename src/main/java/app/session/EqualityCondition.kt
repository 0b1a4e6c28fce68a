package app.session

/**
 * The "isCrashed" attribute: whether the session ended with a crash.
 */
object EqualityCondition : OperatorRule(setOf(ComparisonOperator.EQUALS, ComparisonOperator.NOT_EQUALS), 4)
