/*
 * Criterion that compares the session context's crash flag with an expected boolean using EQUALS
 * or NOT_EQUALS.
 */
package app.session

internal class BooleanCriterion(
    private val expected: Boolean,
    private val operator: ComparisonOperator,
) : Criterion {

    init {
        // Construction fails with IllegalArgumentException for any other operator, so matches on a
        // built instance never reaches its else branch.
        require(operator in setOf(ComparisonOperator.EQUALS, ComparisonOperator.NOT_EQUALS)) {
            "BooleanCriterion only supports EQUALS and NOT_EQUALS operators, got: $operator"
        }
    }

    override fun matches(context: SessionContext2): Boolean {
        // Only isCrashed is read; the rest of the context has no effect on the result.
        val contextValue = context.isCrashed
        return when (operator) {
            ComparisonOperator.EQUALS -> contextValue == expected
            ComparisonOperator.NOT_EQUALS -> contextValue != expected
            else -> false
        }
    }

    override val attribute: OperatorRule get() = EqualityCondition
    override val weight: Int get() = EqualityCondition.code
}
