/*
 * Successful upload outcome: status code, optional ETag, and response headers with nullable
 * values.
 */
package app.session

data class UploadSuccess(
    val responseCode: Int,
    val etag: String?,
    val responseHeaders: Map<String, String?>
) : UploadResponse()
