package app.session

/**
 * One parsed session filter rule (FilterParser), tested against a session's facts.
 */
interface Criterion {
    val attribute: OperatorRule

    /**
     * Reported for the rule when it fails: its attribute's code.
     */
    val weight: Int

    fun matches(context: SessionContext2): Boolean

    fun describe(): String = "${javaClass.simpleName}(attribute=${attribute.code})"
}
