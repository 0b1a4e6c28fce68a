package app.session

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.screenshot.ScreenshotModule
import com.uxcam.datamodel.UXConfig
import com.vo2.stubs.S3UploadStandIn
import com.vo2.stubs.VerifyStandIn
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.Picture
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/**
 * The SDK records what a host app shows: frames pass the capture gate on its signals, the password
 * field is masked in the session's video, and a short break leaves a black frame in it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SdkCaptureTest {
    class LoginActivity : Activity() {
        lateinit var password: EditText

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            password = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                addView(TextView(context).apply { text = "Sign in"; textSize = 40f })
                addView(password)
                addView(Button(context).apply { text = "Go" })
            })
        }
    }

    private val server = VerifyStandIn()
    private val uploads = S3UploadStandIn(100L shl 20)

    @Before fun device() {
        // An emulator without a hardware H.264 encoder, so the session's video is encoded on the CPU.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15")
        // Focus comes before the verify answer, as on a device.
        server.holdMs = 800
        server.uploads = uploads
    }

    @After fun stop() {
        server.close()
        uploads.close()
        SdkHost.freshProcess()
    }

    private fun startLogin(): ActivityController<LoginActivity> {
        SdkHost.prepare(server, wifi = true, capture = true)
        return SdkHost.start(UXConfig.Builder("eu-key-1").build(), LoginActivity::class.java).windowFocusChanged(true)
    }

    /** The user types a letter every 300 ms until [frames] more frames are captured. */
    private fun type(activity: LoginActivity, frames: Long) {
        val captured = ServiceContainer.getInstance().getSessionUploader().pipelineHolder.current.get()!!.bitmapProducer.telemetry.sessionCount
        val target = captured.get() + frames
        val end = System.currentTimeMillis() + 20_000
        var next = 0L
        while (captured.get() < target) {
            if (System.currentTimeMillis() > end) throw AssertionError("$frames frames captured")
            if (System.currentTimeMillis() > next) {
                activity.password.append("x")
                // Robolectric draws nothing into a window, so a drawn view is never invalidated: a
                // layout pass stands for the device's next frame.
                activity.window.decorView.requestLayout()
                next = System.currentTimeMillis() + 300
            }
            // The main thread runs as on a device, where the capture's main-thread steps wait on it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            Thread.sleep(1)
        }
    }

    /**
     * The session's video as the upload stand-in received it: video.zip, the MP4 encrypted with the
     * key and IV its metadata.json carries.
     */
    private fun uploadedVideo(session: SessionContext): File {
        val key = "sessions/${session.backendSessionId}/video.zip"
        SdkHost.waitFor("video uploaded") { uploads.stored.containsKey(key) }
        val entries = HashMap<String, ByteArray>()
        ZipInputStream(uploads.stored[key]!!.bytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        val metadata = JSONObject(String(entries.remove("metadata.json")!!))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.decode(metadata.getString("decryptKey"), Base64.NO_WRAP), "AES"),
                IvParameterSpec(Base64.decode(metadata.getString("decryptiv"), Base64.NO_WRAP)))
        }
        return File.createTempFile("video", ".mp4").apply { writeBytes(cipher.doFinal(entries.values.single())) }
    }

    /** [read] of each frame of [video], in order (the decoder reuses its picture). */
    private fun <T> frames(video: File, read: (Picture) -> T): List<T> {
        val grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video))
        return generateSequence { grab.nativeFrame }.map(read).toList()
    }

    /** Mean luma (0-255) of the video frame [picture] over the screen rect [r] of a [w] x [h] screen. */
    private fun luma(picture: Picture, w: Int, h: Int, r: Rect): Double {
        val sx = picture.croppedWidth.toDouble() / w
        val sy = picture.croppedHeight.toDouble() / h
        val plane = picture.getPlaneData(0)
        val values = ((r.top * sy).toInt() until (r.bottom * sy).toInt()).flatMap { y ->
            ((r.left * sx).toInt() until (r.right * sx).toInt()).map { x -> plane[y * picture.width + x] + 128 }
        }
        return values.average()
    }

    /** Mean luma (0-255) of [bitmap] over [r]. */
    private fun luma(bitmap: Bitmap, r: Rect): Double = (r.top until r.bottom).flatMap { y ->
        (r.left until r.right).map { x -> bitmap.getPixel(x, y).let { 0.299 * Color.red(it) + 0.587 * Color.green(it) + 0.114 * Color.blue(it) } }
    }.average()

    @Test
    fun framesPassTheGateOnItsSignalsAndTheVideoMasksThePasswordField() {
        val activity = startLogin()
        val session = SdkHost.running()
        val login = activity.get()
        val gate = ServiceContainer.getInstance().getSessionUploader().pipelineHolder.current.get()!!.bitmapProducer
        type(login, 5)
        // The gate opened with every signal ready, not through its time limit.
        assertEquals(emptyList<String>(), gate.occlusionState.signals.filterNot { it.isReady() }.map { it.describe() })
        SdkHost.background(activity)
        val video = uploadedVideo(session)
        SdkHost.waitFor("data uploaded") { uploads.stored.containsKey("sessions/${session.backendSessionId}/data.zip") }

        val decor = login.window.decorView
        val drawn = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        val at = IntArray(2).also { login.password.getLocationInWindow(it) }
        val password = Rect(at[0], at[1], at[0] + login.password.width, at[1] + login.password.height)
        val above = Rect(0, 0, decor.width, password.top)
        val recorded = frames(video) { luma(it, decor.width, decor.height, password) to luma(it, decor.width, decor.height, above) }.last()
        // The field, light as drawn, is masked dark; the title above it is recorded as drawn.
        assertTrue(luma(drawn, password) > 150 && recorded.first < 80)
        assertEquals(luma(drawn, above), recorded.second, 25.0)
    }

    @Test
    fun aShortBreakPutsABlackFrameIntoTheSessionsVideo() {
        val activity = startLogin()
        val session = SdkHost.running()
        val lifecycle = ServiceContainer.getInstance().getRecordingManager()
        runBlocking { lifecycle.handleCommand(ShortBreakConfig(10_000)) }
        type(activity.get(), 3)
        SdkHost.background(activity)
        val shortBreak = ScreenshotModule.getInstance().getShortBreakController()
        SdkHost.waitFor("short break") { shortBreak.isAllowed }
        activity.restart().resume().windowFocusChanged(true)
        SdkHost.waitFor("short break over") { !shortBreak.isAllowed }
        type(activity.get(), 3)
        runBlocking { lifecycle.handleCommand(ShortBreakConfig(0)) }
        SdkHost.background(activity)

        val screen = Rect(0, 0, activity.get().window.decorView.width, activity.get().window.decorView.height)
        val lumas = frames(uploadedVideo(session)) { luma(it, screen.width(), screen.height(), screen) }
        // Recorded frames before the break, the black boundary, recorded frames after it.
        val black = lumas.indexOfFirst { it < 20 }
        assertTrue("$lumas", black > 0 && black < lumas.size - 1 && lumas.count { it < 20 } == 1)
    }
}
