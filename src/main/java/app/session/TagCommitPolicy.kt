/*
 * Ready when no commit is required or one has happened, and it describes itself as
 * tag_not_committed.
 */
package app.session

class TagCommitPolicy(
    private val committed: () -> Boolean,
    private val required: () -> Boolean
) : Readiness {
    override fun isReady(): Boolean = !required() || committed()
    override fun describe(): String = "tag_not_committed"
}
