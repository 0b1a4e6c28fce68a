/*
 * File filter that accepts a file when FileNameProvider.isVideoFile accepts its name.
 */
package app.session

import java.io.File

object FileNameMapper : (File) -> Boolean {

    override fun invoke(file: File): Boolean = FileNameProvider.isVideoFile(file.name)
}
