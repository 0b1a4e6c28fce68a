package app.session

/**
 * The "event" attribute: the names of the session's events.
 */
object ContainsOperatorRules : OperatorRule(setOf(ComparisonOperator.CONTAINS, ComparisonOperator.NOT_CONTAINS), 2)
