package app.session

/**
 * The "duration" attribute: the session's duration in seconds, compared as a number.
 */
object ComparisonOperatorSet : OperatorRule(ComparisonOperatorFilter.INSTANCE.operators, 0)
