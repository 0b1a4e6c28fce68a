package app.session

/**
 * Operators of a session filter rule, read from its "operator" text by FilterOperatorParser (and
 * by FilterParser for screen and event rules).
 */
enum class ComparisonOperator {
    EQUALS,
    NOT_EQUALS,
    GT,
    GTEQ,
    LT,
    LTEQ,
    BETWEEN,
    CONTAINS,
    NOT_CONTAINS
}
