package app.session

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionFilterRulesTest {
    private fun rule(json: String): Criterion =
        (FilterParser.parseFilter(JSONObject(json)) as CriterionSuccessResult).criterion

    private fun skipReason(json: String): String = (FilterParser.parseFilter(JSONObject(json)) as Skipped).reason

    private fun session(duration: Int, interactions: Int = 0, crashed: Boolean = false,
                        screens: List<String> = emptyList(), events: Set<String> = emptySet()) =
        KeywordSetBuilder.createRuleSet(duration, interactions, crashed, ArrayList(screens.map(::TextValue)))
            .copy(events = events)

    /** Failure reasons of the rules against the session; empty when the session is kept. */
    private fun cancelledBy(rules: List<String>, session: SessionContext2): List<String> {
        val result = CriteriaEvaluator(rules.map(::rule)).evaluate(session)
        assertEquals(result.failureReasons.isEmpty(), result.passed)
        return result.failureReasons
    }

    @Test
    fun numericRulesKeepOrCancelTheSession() {
        val rules = listOf(
            """{"attribute":"duration","operator":"gt","value":[10]}""",
            """{"attribute":"noOfInteraction","operator":"lteq","value":[3]}""",
        )
        // One evaluator serves many sessions; an earlier result keeps its own reasons.
        val evaluator = CriteriaEvaluator(rules.map(::rule))
        val first = evaluator.evaluate(session(10, 4))
        assertEquals(listOf("0"), evaluator.evaluate(session(10, 3)).failureReasons)
        assertEquals(true, evaluator.evaluate(session(11, 3)).passed)
        assertEquals(listOf("0", "1"), first.failureReasons)

        val cases = listOf(
            Triple("eq", "[5]", 5) to true, Triple("neq", "[5]", 5) to false,
            Triple("GT", "[5]", 6) to true, Triple("gt", "[5]", 5) to false,
            Triple("GtEq", "[5]", 5) to true, Triple("lt", "[5]", 5) to false,
            Triple("lt", "[5]", 4) to true, Triple("lteq", "[5]", 6) to false,
            Triple("gt&lt", "[10,20]", 11) to true, Triple("gt&lt", "[10,20]", 10) to false,
            Triple("gt&lt", "[10,20]", 20) to false,
        )
        for ((case, kept) in cases) {
            val (op, value, duration) = case
            val json = """{"attribute":"duration","operator":"$op","value":$value}"""
            assertEquals("$op $value at $duration", kept, cancelledBy(listOf(json), session(duration)).isEmpty())
        }
    }

    @Test
    fun screenAndEventRulesMatchTheSessionsNames() {
        val homeShown = session(30, screens = listOf(" HOME", "Settings"))
        assertEquals(emptyList<String>(), cancelledBy(listOf("""{"attribute":"screen","operator":"is","value":["Home "]}"""), homeShown))
        assertEquals(listOf("3"), cancelledBy(listOf("""{"attribute":"screen","operator":"isNot","value":["home","cart"]}"""), homeShown))

        val eventRule = """{"attribute":"event","operator":"is","value":["Checkout","purchase"]}"""
        assertEquals(emptyList<String>(), cancelledBy(listOf(eventRule), session(30, events = setOf("purchase"))))
        assertEquals(listOf("2"), cancelledBy(listOf(eventRule), session(30, events = setOf("view"))))
    }

    @Test
    fun crashedRuleComparesTheCrashFlag() {
        val onlyCrashed = listOf("""{"attribute":"isCrashed","operator":"is","value":[true]}""")
        assertEquals(emptyList<String>(), cancelledBy(onlyCrashed, session(0, crashed = true)))
        assertEquals(listOf("4"), cancelledBy(onlyCrashed, session(0, crashed = false)))
        val notCrashed = listOf("""{"attribute":"isCrashed","operator":"isNot","value":[true]}""")
        assertEquals(listOf("4"), cancelledBy(notCrashed, session(0, crashed = true)))
    }

    @Test
    fun malformedRulesAreSkippedWithTheirReason() {
        val cases = mapOf(
            """{"operator":"gt","value":[1]}""" to "Missing 'attribute' field",
            """{"attribute":"weather","operator":"gt","value":[1]}""" to "Unknown attribute: 'weather'",
            """{"attribute":"duration","value":[1]}""" to "Missing 'operator' field",
            """{"attribute":"duration","operator":"between","value":[1]}""" to "Unknown operator: 'between'",
            """{"attribute":"screen","operator":"gt","value":["home"]}""" to "Operator 'gt' not supported for attribute 'screen'",
            """{"attribute":"isCrashed","operator":"lt","value":[true]}""" to "Operator 'lt' not supported for attribute 'isCrashed'",
            """{"attribute":"duration","operator":"gt"}""" to "Missing 'value' array",
            """{"attribute":"duration","operator":"gt","value":[]}""" to "Empty 'value' array",
            """{"attribute":"duration","operator":"gt","value":["ten"]}""" to "JSON parse error",
            """{"attribute":"isCrashed","operator":"is","value":["maybe"]}""" to "JSON parse error",
            """{"attribute":"duration","operator":"gt","value":[1,2]}""" to "Validation error: Operator GT requires exactly 1 value",
            """{"attribute":"duration","operator":"gt&lt","value":[20,10]}""" to "Validation error: BETWEEN operator requires values[0] < values[1]",
        )
        for ((json, reason) in cases) {
            val actual = skipReason(json)
            assertEquals(json, true, actual.startsWith(reason))
        }
    }
}
