package app.session

import org.json.JSONObject

/**
 * Preparation is ready with its S3 JSON.
 */
data class Ready(
    val s3: JSONObject
) : Preparation()
