/*
 * On construction, builds the sampling configuration from rate, minimum session, crash flag and
 * comparables, then parses the JSON rule set into criteria wrapped by a CriteriaEvaluator.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import org.json.JSONArray
import java.util.ArrayList

internal class SessionFilterEngine(
    comparables: ArrayList<TypedValue>,
    ruleSet: JSONArray?,
    crash: Boolean,
    samplingRate: Int,
    minSession: Int
) {
    internal val filter: CriteriaEvaluator
    /**
     * Separate from the constructor's JSONArray of the same name; init never sets it, so it stays
     * null until assigned elsewhere.
     */
    internal var ruleSet: FilterResult? = null
    internal val samplingConfig: SessionContext2

    init {
        samplingConfig = KeywordSetBuilder.createRuleSet(samplingRate, minSession, crash, comparables)

        val parseResult = CrashRuleFilter.parser.parseFilters(ruleSet)
        val tag = Verbose.LogTag.DEFAULT
        // Rule and skip counts are logged only when both verbose and debug are enabled, and a
        // logging exception is printed without aborting construction.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "Session filter engine: ${parseResult.criteria.size} rules, ${parseResult.skippedCount} skipped",
                    Verbose.LogLevel.INFO,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        this.filter = CriteriaEvaluator(criteria = parseResult.criteria)

    }
}
