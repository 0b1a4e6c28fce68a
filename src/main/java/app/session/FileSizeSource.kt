package app.session

import java.io.File

/** Source backed by a [File]; size computed at call time via [File.length]. */
internal class FileSizeSource(private val file: File) : SizeSource {
    /**
     * Not cached; a missing file reports 0.
     */
    override fun size() = file.length()
}
