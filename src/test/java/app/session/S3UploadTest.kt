package app.session

import com.vo2.stubs.S3UploadStandIn
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class S3UploadTest {
    private val server = S3UploadStandIn(1024)
    private val folder = Files.createTempDirectory("abc").toFile()
    private val router = UploadRouter(HttpClientHolder())

    @After
    fun stop() {
        server.close()
        folder.deleteRecursively()
    }

    private fun upload(file: File, s3: org.json.JSONObject): UploadResponse {
        val done = CompletableFuture<UploadResponse>()
        router.findUploader(file)!!.upload(file, s3, object : FileUploadListener {
            override fun onSignal(callbackPayload: UploadSuccess) { done.complete(callbackPayload) }
            override fun onPayload(failure: FailureResponse) { done.complete(failure) }
        })
        return done.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun sessionFilesGoToTheirPresignedTargetsWithTheFileMd5AsEtag() {
        val data = File(folder, "data.zip").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val video = File(folder, "video.mp4").apply { writeBytes(ByteArray(200) { it.toByte() }) }
        val s3 = server.s3("B1")

        val dataResult = upload(data, s3) as UploadSuccess
        assertEquals(201, dataResult.responseCode)
        assertEquals("\"${S3UploadStandIn.md5(data.readBytes())}\"", dataResult.etag)
        val storedData = server.stored["sessions/B1/data.zip"]!!
        assertArrayEquals(data.readBytes(), storedData.bytes)
        assertEquals("data" to "application/zip", storedData.type to storedData.contentType)

        assertTrue(upload(video, s3) is UploadSuccess)
        val storedVideo = server.stored["sessions/B1/video.mp4"]!!
        assertEquals("video" to "video/mp4", storedVideo.type to storedVideo.contentType)
        assertEquals("201", storedVideo.fields["success_action_status"])
    }

    @Test
    fun failuresAreClassifiedForRetry() {
        val data = File(folder, "data.zip").apply { writeBytes(byteArrayOf(1)) }
        val s3 = server.s3("B2")

        server.failNext(1, 503)
        val serverError = upload(data, s3) as FailureResponse
        assertEquals(Triple(503, ErrorCategory.SERVER, true), Triple(serverError.responseCode, serverError.failureKind, serverError.isRetryable))

        // Over the Policy's content-length-range the storage refuses the file: not retried.
        File(folder, "data.zip").writeBytes(ByteArray(2048))
        val tooBig = upload(data, s3) as FailureResponse
        assertEquals(Triple(400, ErrorCategory.CLIENT, false), Triple(tooBig.responseCode, tooBig.failureKind, tooBig.isRetryable))

        s3.remove("data")
        val noTarget = upload(data, s3) as FailureResponse
        assertEquals(ErrorCategory.CONFIG to false, noTarget.failureKind to noTarget.isRetryable)
        assertEquals(listOf("data", "data"), server.requests)
    }
}
