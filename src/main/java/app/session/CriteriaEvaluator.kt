/*
 * Checks a session context against a list of criteria and passes when none fail, or when the list
 * is empty; each failing criterion's weight, as text, becomes a reason.
 */
package app.session

internal class CriteriaEvaluator(private val criteria: List<Criterion>) {
    private val failedReasons = mutableListOf<Int>()

    fun evaluate(context: SessionContext2): FilterResult {
        if (criteria.isEmpty()) return FilterResult(true, emptyList())
        
        failedReasons.clear()
        criteria.forEach { criterion ->
            if (!criterion.matches(context)) failedReasons.add(criterion.weight)
        }
        
        return if (failedReasons.isEmpty()) {
            FilterResult(true, emptyList())
        } else {
            // Failed weights 3 and 5 give the reasons "3" and "5".
            FilterResult(false, failedReasons.map(Int::toString))
        }
    }
}
