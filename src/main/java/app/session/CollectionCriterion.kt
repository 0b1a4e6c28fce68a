/*
 * Tests a session context's events or screens, picked by the attribute, against expected strings,
 * inverting the result for NOT_CONTAINS. The init checks let matches rely on valid input.
 */
package app.session

/**
 * Criterion for CONTAINS/NOT_CONTAINS operations.
 * Checks if any expected value is present in set.
 */
class CollectionCriterion(
    override val attribute: OperatorRule,
    private val operator: ComparisonOperator,
    private val expectedValues: Set<String>,
) : Criterion {
    init {
        // Only these two attribute objects map to a context set in matches; any other would fall
        // to its else branch.
        require(attribute is ContainsOperatorRules || attribute is ContainsCondition) {
            "CollectionCriterion only supports Event and Screen attributes, got: $attribute"
        }
        require(operator in setOf(ComparisonOperator.CONTAINS, ComparisonOperator.NOT_CONTAINS)) {
            "CollectionCriterion only supports CONTAINS and NOT_CONTAINS operators, got: $operator"
        }
        // An empty set would make CONTAINS never match and NOT_CONTAINS always match, so it is
        // refused up front.
        require(expectedValues.isNotEmpty()) {
            "Expected values cannot be empty for $operator operator"
        }
    }

    override val weight: Int
        get() = attribute.code

    override fun matches(context: SessionContext2): Boolean {
        val contextSet =
            when (attribute) {
                ContainsOperatorRules -> context.events
                ContainsCondition -> context.screens
                else -> return false
            }

        // Example: expected {a, b} against {b, c} gives true, so CONTAINS matches and NOT_CONTAINS
        // does not.
        val containsAny = expectedValues.any { it in contextSet }

        return when (operator) {
            ComparisonOperator.CONTAINS -> containsAny
            ComparisonOperator.NOT_CONTAINS -> !containsAny
            else -> false
        }
    }
}
