/*
 * Value holder for one screen name, compared by content as a data class.
 */
package app.session

internal data class FragmentTagCandidate(
    val screenName: String
)
