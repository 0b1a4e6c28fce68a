package app.session

/**
 * A session fact for the filter rules: its name and kind (1 a screen, 2 an event; see
 * KeywordSetBuilder).
 */
interface TypedValue {
    val value: String
    val type: Int
}
