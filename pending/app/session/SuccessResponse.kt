package app.session

/**
 * A successful upload result. Headers map each name to all of its values, and etag may be absent.
 */
data class Success(
    val responseCode: Int,
    val etag: String?,
    val responseHeaders: Map<String, List<String>>
) : UploadResponse()
