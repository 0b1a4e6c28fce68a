package app.session

/**
 * Shortens the class name of the given object to at most 23 characters.
 */
object LogTags {
    @JvmStatic
    fun makeTag(classRef: Any): String {
        // Anonymous classes have an empty simple name, so their full name is used instead and its
        // last 23 characters are kept.
        return if (!classRef::class.java.isAnonymousClass) {
            var tag = classRef::class.java.simpleName
            if (tag.length > 23) {
                tag = tag.substring(0, 23)
            }
            tag
        } else {
            var tag = classRef::class.java.name
            if (tag.length > 23) {
                tag = tag.substring(tag.length - 23, tag.length)
            }
            tag
        }
    }
}
