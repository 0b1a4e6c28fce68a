/*
 * Maps a .zip extension in any letter case to application/zip, and anything else to text/plain.
 */
package app.session

import java.io.File

internal object MimeTypeResolver : (File) -> String {
    override fun invoke(file: File): String {
        return if (file.extension.equals("zip", ignoreCase = true)) "application/zip"
        else "text/plain"
    }
}
