/*
 * Describes one kind of upload: file extension, response JSON key and content type.
 */
package app.session

internal data class FileUploadInfo(
  val extension: String,
  val responseJsonKey: String,
  val contentType: String,
)
