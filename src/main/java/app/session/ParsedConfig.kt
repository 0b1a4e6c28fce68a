/*
 * Pairs a list of criteria with a count of skipped entries.
 */
package app.session

data class ParsedConfig(
    val criteria: List<Criterion>,
    val skippedCount: Int
)
