package app.session

/**
 * Maps a canonical (class) name to the screen name it is tagged under; null when there is none.
 */
fun interface NameResolver {
    fun resolve(canonical: String): String?
}
