/*
 * An immutable bundle of upload content type, JSON params, URL and success-action status.
 */
package app.session

import org.json.JSONObject

data class FileUploadPayload(
    val contentType: String,
    val params: JSONObject,
    val url: String,
    val successActionStatus: String
)
