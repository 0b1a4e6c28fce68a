package app.session

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

class CrashRuleFilterTest {
    @Test
    fun onlyCrashRulesDecideWhetherACrashedSessionIsReported() {
        // As CrashHandler asks at a crash: the session's other facts are unknown then.
        val crashed = SessionContext2(0, 0, true, emptySet(), emptySet())
        val rules = JSONArray("""[{"attribute":"duration","operator":"gt","value":[10]},
            "not a rule", {"attribute":"isCrashed","operator":"isNot","value":[true]}]""")
        assertEquals(FilterResult(false, listOf("4")), CrashRuleFilter.parseCrashFilter(rules).evaluate(crashed))
        val keepCrashes = JSONArray("""[{"attribute":"duration","operator":"gt","value":[10]},
            {"attribute":"isCrashed","operator":"is","value":[true]}]""")
        assertEquals(true, CrashRuleFilter.parseCrashFilter(keepCrashes).evaluate(crashed).passed)
        assertEquals(true, CrashRuleFilter.parseCrashFilter(null).evaluate(crashed).passed)
    }

    @Test
    fun sessionFilterEngineEvaluatesAllRulesAgainstTheSessionsFacts() {
        val rules = JSONArray("""[{"attribute":"screen","operator":"is","value":["Checkout"]},
            {"attribute":"duration","operator":"gteq","value":[30]}, {"attribute":"duration","operator":"gt&lt","value":[5,5]}]""")
        val engine = SessionFilterEngine(arrayListOf(TextValue("checkout")), rules, false, 45, 2)
        assertEquals(true, engine.filter.evaluate(engine.samplingConfig).passed)
        val short = SessionFilterEngine(arrayListOf(TextValue("home")), rules, false, 12, 2)
        assertEquals(listOf("3", "0"), short.filter.evaluate(short.samplingConfig).failureReasons)
    }
}
