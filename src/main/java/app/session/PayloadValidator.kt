/*
 * Object exposing validatePayload, which takes the JSON payload as a string.
 */
package app.session

internal object PayloadValidator {

    fun validatePayload(jsonPayload: String) {
    }
}
