/*
 * Turns a JSON array of filter objects into a ParsedConfig, handing each element to FilterParser
 * and counting those that are rejected or are not objects. Successful criteria keep their array
 * order. Debug logging runs only when both the verbose and debug flags are set, and a logging
 * failure is printed rather than stopping the parse.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import org.json.JSONArray

internal class FilterListParser {
    private val factory = FilterParser

    fun parseFilters(jsonArray: JSONArray?): ParsedConfig {
        // A null or empty array returns an empty config with zero skipped, and nothing is logged.
        if (jsonArray == null || jsonArray.length() == 0) {
            return ParsedConfig(
                criteria = emptyList(),
                skippedCount = 0
            )
        }

        val filters = ArrayList<Criterion>()
        var droppedCount = 0

        for (i in 0 until jsonArray.length()) {
            // optJSONObject returns null for entries that are not objects, such as numbers or
            // strings, and those are counted as skipped below.
            val filterJson = jsonArray.optJSONObject(i)

            if (filterJson != null) {
                val result = factory.parseFilter(filterJson)
                // For example, an array holding an object that parses, an object that is skipped
                // and a string gives one criterion and a skippedCount of 2.
                when (result) {
                    is CriterionSuccessResult -> {
                        filters.add(result.criterion)
                        // The describe call sits inside the try, so an exception from it cannot
                        // abort parsing.
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "Parsed filter: ${result.criterion.describe()} (total: ${filters.size})",
                                    Verbose.LogLevel.DEBUG,
                                    Verbose.LogTag.DEFAULT
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    is Skipped -> {
                        droppedCount++
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "Skipped filter at index $i: ${result.reason}",
                                    Verbose.LogLevel.DEBUG,
                                    Verbose.LogTag.DEFAULT
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            } else {
                droppedCount++
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Skipped filter at index $i: not a JSON object",
                            Verbose.LogLevel.DEBUG,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // Logged at INFO level, unlike the per-filter DEBUG messages, but still gated by both
        // flags.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "Parsed ${filters.size} filters, skipped $droppedCount (total: ${jsonArray.length()})",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.DEFAULT
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return ParsedConfig(
            criteria = filters,
            skippedCount = droppedCount
        )
    }
}
