package app.session

/** True only when both ids are present and equal (a missing id never matches). */
internal fun String?.equalsSafe(apiKey: String?): Boolean = this != null && this == apiKey
