package app.session

data class CommandAlreadyInProgress(
    val localId: String
) : CommandResult() {
    /**
     * The text reads AlreadyInProgress, without the Command that starts the class name.
     */
    override fun toString(): String = "AlreadyInProgress(localId=$localId)"
}
