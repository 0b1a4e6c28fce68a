package app.session

import java.io.File

/**
 * Appends the file extension to the S3 `key` form field.
 *
 * Keys that already contain a dot are left unchanged, as are files without an extension.
 */
internal val KeyFieldAppender = { fields: MutableMap<String, String>, file: File ->
    val key = fields["key"]
    if (key != null && !key.contains('.')) {
        // For key uploads/abc and file clip.mp4 the key becomes uploads/abc.mp4.
        val ext = file.extension
        if (ext.isNotEmpty()) {
            fields["key"] = "$key.$ext"
        }
    }
}
