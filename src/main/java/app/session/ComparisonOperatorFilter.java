/*
 * A rule limited to seven comparison operators (equality, inequality, the four orderings and
 * BETWEEN), which it hands to OperatorRule together with the value 1.
 */
package app.session;

import kotlin.collections.SetsKt;

public final class ComparisonOperatorFilter extends OperatorRule {
    /**
     * Shared instance, though the public constructor still allows separate ones.
     */
    public final static ComparisonOperatorFilter INSTANCE = new ComparisonOperatorFilter();

    public ComparisonOperatorFilter() {
        super(
                SetsKt.setOf(new ComparisonOperator[]{
                        ComparisonOperator.EQUALS,
                        ComparisonOperator.NOT_EQUALS,
                        ComparisonOperator.GT,
                        ComparisonOperator.GTEQ,
                        ComparisonOperator.LT,
                        ComparisonOperator.LTEQ,
                        ComparisonOperator.BETWEEN
                }), 1
        );
    }
}
