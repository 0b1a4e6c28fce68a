/*
 * Holds a manually given screen name, with a short custom toString.
 */
package app.session

internal data class ManualViewState(val screenName: String) {
    override fun toString(): String = "ManualViewState(screenName=$screenName)"
}
