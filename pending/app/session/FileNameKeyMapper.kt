package app.session

import app.session.storage.SessionFiles
import java.io.File

internal object FileNameKeyMapper : (File) -> Any? {
    /**
     * Only the file name is used, so identical names in different directories map to the same key.
     */
    override fun invoke(file: File): Any? = SessionFiles.keyFor(file.name)
}
