package app.session

import java.io.File

/**
 * One multipart upload request.
 */
data class UploadRequest(
  val url: String,
  val file: File,
  val contentType: String,
  val formFields: Map<String, String>,
  val fileFieldName: String = "file",
  val expectedSuccessCode: Int? = null,
)
