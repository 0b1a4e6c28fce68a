package app.session

data class AlreadyInProgress2(
    val localId: String
) : SessionEvent() {
    /**
     * The text reads AlreadyInProgress, without the 2 that ends the class name.
     */
    override fun toString(): String = "AlreadyInProgress(localId=$localId)"
}
