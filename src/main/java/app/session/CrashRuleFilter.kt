package app.session

import com.uxcam.screenaction.log.Verbose
import org.json.JSONArray

/**
 * Lightweight filter engine that only evaluates crash rules locally.
 */
internal object CrashRuleFilter {
    @JvmField
    val parser = FilterListParser()

    fun parseCrashFilter(jsonArray: JSONArray?): CriteriaEvaluator {
        val rules = parser.parseFilters(jsonArray)

        // Filter to only crash rules
        val crashRules = mutableListOf<Criterion>()
        for (rule in rules.criteria) {
            // Keeps only rules whose condition is the EqualityCondition singleton. All others are
            // counted in the log as ignored.
            if (rule.attribute == EqualityCondition) {
                crashRules.add(rule)
            }
        }

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal("Crash-only filter engine: " + crashRules.size + " crash rules (" + (rules.criteria.size - crashRules.size) + " non-crash rules ignored)", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // With no matching rules, the evaluator gets an empty list.
        return CriteriaEvaluator(crashRules)
    }
}
