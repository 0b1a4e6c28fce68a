/*
 * A failed preparation, with its error text and terminal and skipped flags, both false by default.
 */
package app.session

data class Failed(
    val error: String,
    val terminal: Boolean = false,
    val skipped: Boolean = false
) : Preparation()
