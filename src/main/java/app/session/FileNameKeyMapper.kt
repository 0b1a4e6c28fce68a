/*
 * Filters files by whether FileNameProvider classifies their name as data.
 */
package app.session

import java.io.File

internal object FileNameKeyMapper : (File) -> Boolean {
    override fun invoke(file: File): Boolean = FileNameProvider.isDataFile(file.name)
}
