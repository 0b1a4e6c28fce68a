package app.session

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Uploads a file to S3 as a multipart form, using the config section found in the credentials JSON.
 */
class S3Uploader(
    /** Describes the upload: display name, config key, content type and form field preparation. */
    val descriptor: FileTypeDescriptor,
    /** Creates the extractor that names this descriptor's section in the credentials. */
    private val extractorFactory: (String) -> JsonKey,
    /** Holds the HTTP client used for the upload. */
    private val httpUploader: HttpClientHolder,
) {
    /**
     * Uploads [file] using [s3Credentials] and reports the outcome to [callback].
     *
     * A missing or incomplete config is reported as a non-retryable failure without any request.
     */
    fun upload(
        file: File,
        s3Credentials: JSONObject,
        callback: FileUploadListener,
    ) {
        // The factory turns the descriptor key into the section name looked up in the credentials.
        val sdkSection = extractorFactory(descriptor.jsonKey)
        val uploadConfig = s3Credentials.optJSONObject(sdkSection.jsonKey)?.let { section ->
            val url = section.optString("url").ifBlank { null } ?: return@let null
            val body = section.optJSONObject("body") ?: return@let null
            // An absent or non-numeric status becomes null rather than failing the upload.
            val successStatus = body.optString("success_action_status").toIntOrNull()
            // Every body entry, including success_action_status, is sent back as a form field.
            val fields = body.keys().asSequence().filterIsInstance<String>().associateWith { body.optString(it) }
            S3UploadConfig(url = url, formFields = fields, successActionStatus = successStatus)
        }

        if (uploadConfig == null) {
            callback.onPayload(
                FailureResponse(
                    responseCode = null,
                    errorMessage = "Missing S3 config for ${descriptor.fileType.name}",
                    failureKind = ErrorCategory.CONFIG,
                    isRetryable = false,
                ),
            )
            return
        }

        // The descriptor edits a copy, so the parsed config stays unchanged.
        val effectiveFormFields = uploadConfig.formFields.toMutableMap()
        descriptor.prepareFormFields(effectiveFormFields, file)
        val uploadRequest =
            UploadRequest(
                url = uploadConfig.url,
                file = file,
                contentType = descriptor.contentTypeProvider(file),
                formFields = effectiveFormFields,
                expectedSuccessCode = uploadConfig.successActionStatus,
            )

        val multipartBuilder =
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)

        // Form fields go before the file part because S3 POST ignores fields that follow the file.
        uploadRequest.formFields.forEach { (key, value) ->
            multipartBuilder.addFormDataPart(key, value)
        }

        // An unparseable content type gives null, and the file part is then sent without one.
        val mediaType = uploadRequest.contentType.toMediaTypeOrNull()
        val fileRequestBody = uploadRequest.file.asRequestBody(mediaType)
        multipartBuilder.addFormDataPart(uploadRequest.fileFieldName, uploadRequest.file.name, fileRequestBody)
        val requestBody = multipartBuilder.build()

        val request =
            Request.Builder()
                .url(uploadRequest.url)
                .post(requestBody)
                .build()

        // The URL as OkHttp parsed it is handed to the callback adapter.
        val effectiveUrl = request.url.toString()
        httpUploader.client.newCall(request).enqueue(SettingsCallback(callback, effectiveUrl, uploadRequest, httpUploader))
    }
}
