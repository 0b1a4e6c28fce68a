/*
 * Maps a file to whatever le.d_2.n returns for the file's bare name, ignoring its parent path.
 */
package app.session

import java.io.File

object FileNameMapper : (File) -> Any? {
    override fun invoke(file: File): Any? {
        return le.d_2.n(file.name)
    }
}
