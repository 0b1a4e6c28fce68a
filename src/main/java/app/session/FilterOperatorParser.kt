package app.session

import java.util.Locale

/**
 * Parser for converting backend operator strings to the ComparisonOperator enum.
 */
internal object FilterOperatorParser {
    /**
     * Parses operator string to enum.
     *
     * @param op Operator from rule (case-insensitive)
     * @return ComparisonOperator enum or null for unknown operators
     */
    fun parseOperator(op: String): ComparisonOperator? {
        // Locale.ROOT keeps matching independent of the device locale. Under Turkish rules, for
        // example, "ISNOT" would not lowercase to "isnot". "gt&lt" is one literal token for
        // BETWEEN.
        return when (op.lowercase(Locale.ROOT)) {
            "eq", "is" -> ComparisonOperator.EQUALS
            "neq", "isnot" -> ComparisonOperator.NOT_EQUALS
            "gt" -> ComparisonOperator.GT
            "lt" -> ComparisonOperator.LT
            "gteq" -> ComparisonOperator.GTEQ
            "lteq" -> ComparisonOperator.LTEQ
            "gt&lt" -> ComparisonOperator.BETWEEN
            else -> null  // Unknown operator
        }
    }
}
