/*
 * Accepts a file only when its name is exactly the debug log file name.
 */
package app.session

import java.io.File

object DebugLogFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.name == "UXCamDebugLog.log"
}
