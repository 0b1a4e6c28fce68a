package app.session

import java.io.File

// PNG MIME type resolver
internal object PngMimeType : (File) -> String {
    /**
     * Always returns image/png, whatever the file's name or content.
     */
    override fun invoke(file: File): String = "image/png"
}
