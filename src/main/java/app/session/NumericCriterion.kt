/*
 * Matches a session against one numeric condition, either duration or interaction count, using a
 * single operator and one or two integer values. The init block rejects any bad combination with
 * IllegalArgumentException, so a constructed instance always has a valid attribute, a supported
 * operator and the right number of values. Because of that, matches can index values directly. It
 * picks the context field by attribute and applies the operator.
 */
package app.session

/**
 * Numeric session evaluation implementation for Duration and InteractionCount attributes.
 *
 * **Supported Attributes:**
 * - Duration: Evaluates SessionContext2.duration.
 * - InteractionCount: Evaluates SessionContext2.interactionCount.
 *
 * **Supported Operators:** EQUALS (0), NOT_EQUALS (1), GT (2),
 * GTEQ (3), LT (4), LTEQ (5), BETWEEN (6).
 */
class NumericCriterion(
    override val attribute: OperatorRule,
    private val operator: ComparisonOperator,
    private val values: IntArray,
) : Criterion {

    /**
     * Three checks run in order: the attribute type, then the operator against
     * attribute.operators, then the value count. The first failure throws.
     */
    init {
        // Validate attribute
        if (attribute !is ComparisonOperatorSet &&
            attribute !is ComparisonOperatorFilter) {
            throw IllegalArgumentException("NumericCriterion only supports Duration and InteractionCount attributes, got: $attribute")
        }

        // Validate operator is supported by this attribute
        require(operator in attribute.operators) {
            "Operator $operator is not supported for attribute $attribute. " +
                    "Supported operators: ${attribute.operators}"
        }

        // Validate values based on operator
        when (operator) {
            ComparisonOperator.BETWEEN -> {
                require(values.size == 2) {
                    "BETWEEN operator requires exactly 2 values, got: ${values.size}"
                }
                // The bounds must be strictly increasing: [10, 20] is accepted, while [10, 10] and
                // [20, 10] are rejected.
                require(values[0] < values[1]) {
                    "BETWEEN operator requires values[0] < values[1], got: [${values[0]}, ${values[1]}]"
                }
            }
            else -> {
                require(values.size == 1) {
                    "Operator $operator requires exactly 1 value, got: ${values.size}"
                }
            }
        }
    }

    /**
     * The weight is simply the attribute's code, so criteria on the same attribute share a weight.
     */
    override val weight: Int get() = attribute.code

    override fun matches(context: SessionContext2): Boolean {
        val contextValue: Int = when (attribute) {
            ComparisonOperatorSet -> context.duration
            // Only the INSTANCE object selects interaction count; any other attribute falls
            // through to false without comparing.
            ComparisonOperatorFilter.INSTANCE -> context.interactionCount
            else -> return false
        }

        return when (operator) {
            ComparisonOperator.EQUALS -> contextValue == values[0]
            ComparisonOperator.NOT_EQUALS -> contextValue != values[0]
            ComparisonOperator.GT -> contextValue > values[0]
            ComparisonOperator.GTEQ -> contextValue >= values[0]
            ComparisonOperator.LT -> contextValue < values[0]
            ComparisonOperator.LTEQ -> contextValue <= values[0]
            // Both bounds are exclusive. With values [10, 20], 10 and 20 fail and 11 through 19
            // match.
            ComparisonOperator.BETWEEN -> contextValue > values[0] && contextValue < values[1]
            else -> false
        }
    }
}
