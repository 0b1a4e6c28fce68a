package app.session

import java.io.File

/** Routes a file to the icon uploader when its name starts with "icon". */
object IconFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.name.startsWith("icon")
}
