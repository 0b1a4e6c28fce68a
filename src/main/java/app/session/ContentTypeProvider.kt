/*
 * Returns application/zip for a .zip file, matched in any case, and video/mp4 otherwise.
 */
package app.session

import java.io.File

internal object ContentTypeProvider : (File) -> String {
    override fun invoke(file: File): String =
        if (file.extension.equals("zip", true)) "application/zip" else "video/mp4"
}
