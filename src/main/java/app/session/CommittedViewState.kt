/*
 * A BaseEntry carrying a committed screen name, with compact toString.
 */
package app.session

internal data class CommittedViewState(val screenName: String) : BaseEntry() {
    override fun toString(): String = "Committed(screenName=$screenName)"
}
