/*
 * Function object that maps every file to the text/plain MIME type.
 */
package app.session

import java.io.File

internal object PlainTextMimeLambda : (File) -> String {
    override fun invoke(f: File): String = "text/plain"
}
