/*
 * Matches every string except exactly "file", and the comparison is case-sensitive.
 */
package app.session

internal object NotFileNamePredicate : Function1<String, Boolean> {
    override fun invoke(path: String): Boolean = path != "file"
}
