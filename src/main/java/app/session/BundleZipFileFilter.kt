/*
 * A file predicate that accepts only files whose name is exactly bundle.zip.
 */
package app.session

import java.io.File

object BundleZipFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.name == "bundle.zip"
    }
}
