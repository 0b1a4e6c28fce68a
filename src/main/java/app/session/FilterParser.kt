package app.session

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses filter JSON into typed criterion objects.
 *
 * Expected JSON format:
 * ```json
 * {
 *   "attribute": "event" | "screen" | "noOfInteraction" | "duration" | "isCrashed",
 *   "operator": "is" | "isNot" | <operator name>,
 *   "value": ["item1", "item2", ...]
 * }
 * ```
 *
 * ## Design
 * - Never throws exceptions to the caller
 * - Returns [Skipped] with a human-readable reason when parsing fails
 */
internal object FilterParser {

    /**
     * Parses a filter JSONObject into a criterion.
     *
     * @param filterJson The JSON object containing the filter definition
     * @return [CriterionSuccessResult] with the parsed criterion, or [Skipped] with reason if parsing failed
     */
    internal fun parseFilter(filterJson: JSONObject): BaseMarker {
        // Every failure path ends in Skipped. The specific catches must stay ahead of the generic
        // Exception catch so JSON and validation errors keep their own reason prefixes.
        return try {
            // Extract attribute
            val attribute = filterJson.optString("attribute", "")
                .ifEmpty { null }
                ?: return Skipped("Missing 'attribute' field")

            // Determine value type from attribute
            val valueType = when (attribute.lowercase()) {
                "duration" -> ComparisonOperatorSet
                "iscrashed" -> EqualityCondition
                "screen" -> ContainsCondition
                "event" -> ContainsOperatorRules
                "noofinteraction" -> ComparisonOperatorFilter.INSTANCE
                else -> return Skipped("Unknown attribute: '$attribute'")
            }

            // Extract operator
            val operatorStr = filterJson.optString("operator", "")
                .ifEmpty { null }
                ?: return Skipped("Missing 'operator' field")

            // Parse operator to ComparisonOperator - handle string operators for event/screen
            val operator = if (valueType == ContainsOperatorRules || valueType == ContainsCondition) {
                // Handle "is" and "isNot" for string filters
                when (operatorStr.lowercase()) {
                    "is" -> ComparisonOperator.CONTAINS
                    "isnot" -> ComparisonOperator.NOT_CONTAINS
                    else -> FilterOperatorParser.parseOperator(operatorStr)
                }
            } else {
                // The elvis below applies to the whole if expression, so a null from either branch
                // becomes an "Unknown operator" skip.
                FilterOperatorParser.parseOperator(operatorStr)
            }
                ?: return Skipped("Unknown operator: '$operatorStr'")

            // Validate operator is supported for this value type
            if (!valueType.operators.contains(operator)) {
                // The message lists the operators this value type accepts, so the skip reason
                // names the valid choices.
                return Skipped("Operator '$operatorStr' not supported for attribute '$attribute'. Supported: ${valueType.operators}")
            }

            // Extract value array
            val valueArray = filterJson.optJSONArray("value")
                ?: return Skipped("Missing 'value' array")

            // Rejecting an empty array here means createIntFilter never builds an empty IntArray
            // and getBoolean(0) always has an element to read.
            if (valueArray.length() == 0) {
                return Skipped("Empty 'value' array")
            }

            // Parse value based on type
            val mlkItCriterionByComparisonOperator = when (valueType) {
                ComparisonOperatorSet,    // duration
                ComparisonOperatorFilter.INSTANCE  // noOfInteraction
                    -> createIntFilter(valueType, operator, valueArray)

                ContainsOperatorRules,    // event
                ContainsCondition         // screen
                    -> createStringFilter(valueType, operator, valueArray)

                // Only the first entry is read. Extra entries are ignored, and a non-boolean first
                // entry throws JSONException, which is caught above.
                EqualityCondition // isCrashed
                    -> BooleanCriterion(valueArray.getBoolean(0), operator)
                else -> return Skipped("Unknown attribute: '$attribute'")
            }
            mlkItCriterionByComparisonOperator.let {
                CriterionSuccessResult(it)
            }
        } catch (e: JSONException) {
            Skipped("JSON parse error: ${e.message}")
        } catch (e: IllegalArgumentException) {
            Skipped("Validation error: ${e.message}")
        } catch (e: Exception) {
            Skipped("Unexpected error: ${e.message}")
        }
    }

    private fun createIntFilter(
        valueType: OperatorRule,
        operator: ComparisonOperator,
        value: JSONArray
    ): NumericCriterion {
        // For int filters, parse every entry as an int
        val values = IntArray(value.length())
        for (i in values.indices) {
            // A non-numeric entry throws JSONException, so one bad entry skips the whole filter
            // rather than dropping just that value.
            values[i] = value.getInt(i)
        }

        return NumericCriterion(valueType, operator, values)
    }

    private fun createStringFilter(
        valueType: OperatorRule,
        operator: ComparisonOperator,
        value: JSONArray
    ): CollectionCriterion {
        val values = ArrayList<String>()
        for (i in 0 until value.length()) {
            val rawValue = value.getString(i)
            // Entries are normalised before the set is built, so ["Home ", "home"] collapses to
            // the single value {"home"}.
            values.add(rawValue.trim().lowercase())
        }

        // Create an immutable set for efficient lookups
        val immutableValues: Set<String> = values.toSet()

        return CollectionCriterion(
            attribute = valueType,
            operator = operator,
            expectedValues = immutableValues
        )
    }
}
