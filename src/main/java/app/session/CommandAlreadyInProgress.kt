package app.session

data class CommandAlreadyInProgress(
    val localId: String
) : CommandResult() {
    /**
     * The text reads AlreadyInProgress, without the 2 that ends the class name.
     */
    override fun toString(): String = "AlreadyInProgress(localId=$localId)"
}
