/*
 * Pairs a FileType and JSON key with per-file callbacks for content type, applicability and form
 * fields.
 */
package app.session

import java.io.File

data class FileTypeDescriptor(
    val fileType: FileType,
    val jsonKey: String,
    val contentTypeProvider: (File) -> String,
    val canHandle: (File) -> Boolean,
    val prepareFormFields: (MutableMap<String, String>, File) -> Unit,
)
