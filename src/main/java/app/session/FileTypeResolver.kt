/*
 * Maps a file name to a FileType. Each enum value's own matches check is tried first.
 * Case-insensitive name patterns follow, and any name left unmatched throws.
 */
package app.session

object FileTypeResolver {

    @JvmStatic
    @Throws(Exception::class)
    fun resolveFileType(fileName: String): FileType {
        // First ask each file type whether it matches
        FileType.values().firstOrNull { it.matches(fileName) }?.let { return it }

        // Check prefix/suffix patterns
        val lowerCaseName = fileName.lowercase()

        return when {
            // The when branches are tried in order, so "Data_1.ZIP" gives DATA and "video.zip"
            // gives VIDEO.
            lowerCaseName.startsWith("data") && lowerCaseName.endsWith(".zip") -> FileType.DATA
            lowerCaseName.startsWith("video") && lowerCaseName.endsWith(".zip") -> FileType.VIDEO
            // Both sides are lowercased, so "Bundle.ZIP" matches too.
            lowerCaseName == "bundle.zip".lowercase() -> FileType.BUNDLE
            lowerCaseName == "UXCamDebugLog.log".lowercase() -> FileType.DEBUG_LOG
            // Any name starting with "icon" matches here, whatever its extension.
            lowerCaseName.startsWith("icon") -> FileType.ICON
            else -> throw Exception("Unknown Acme File, $fileName")
        }
    }
}
