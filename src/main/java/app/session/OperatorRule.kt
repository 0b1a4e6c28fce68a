package app.session

/**
 * Attribute of a session filter rule: the operators it accepts and its code, which a failed rule
 * reports in FilterResult.failureReasons.
 */
abstract class OperatorRule(val operators: Set<ComparisonOperator>, val code: Int)
