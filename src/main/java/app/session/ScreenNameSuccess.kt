/*
 * Successful tag result that carries the screen name and prints as Success(screenName=...).
 */
package app.session

data class ScreenNameSuccess(val screenName: String) : TagResult() {
    override fun toString() = "Success(screenName=$screenName)"
}
