package app.session

/**
 * The "screen" attribute: the names of the session's screens.
 */
object ContainsCondition : OperatorRule(ContainsOperatorRules.operators, 3)
