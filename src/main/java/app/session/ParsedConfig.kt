package app.session

/**
 * criteria is typed List<Any>, so readers must check element types themselves.
 */
data class ParsedConfig(
    val criteria: List<Any>,
    val skippedCount: Int
)
