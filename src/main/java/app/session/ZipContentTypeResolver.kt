/*
 * A content-type function that returns "application/zip" for any file and ignores its argument.
 */
package app.session

import java.io.File

object ZipContentTypeResolver : (File) -> String {
    override fun invoke(file: File): String = "application/zip"
}
