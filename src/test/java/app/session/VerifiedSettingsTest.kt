package app.session

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.screenshot.ScreenshotModule
import com.uxcam.datamodel.UXConfig
import com.vo2.stubs.VerifyStandIn
import java.time.Duration
import occlusion2.BlurOcclusion
import occlusion2.ScreenName
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.Picture
import org.json.JSONArray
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
 * The verify answer's dashboard settings through the host start: its occlusion rules mask the
 * recorded video (the device's CPU encoder, read back), and its screen actions switch names the
 * tapped view in the session's gestures.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerifiedSettingsTest {
    private val server = VerifyStandIn()

    /** Left half black, right half white. */
    open class Halves : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(LinearLayout(this).apply {
                addView(View(context).apply { setBackgroundColor(Color.BLACK) }, LinearLayout.LayoutParams(0, -1, 1f))
                addView(View(context).apply { setBackgroundColor(Color.WHITE) }, LinearLayout.LayoutParams(0, -1, 1f))
            })
        }
    }

    class OverlayScreen : Halves()

    /** A label, a green password field, a button and a green view the host marks sensitive, on white. */
    class Form : Activity() {
        lateinit var password: EditText
        lateinit var button: Button
        lateinit var sensitive: View

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            password = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                setBackgroundColor(Color.GREEN)
            }
            button = Button(this).apply { text = "Send" }
            sensitive = View(this).apply { setBackgroundColor(Color.GREEN) }
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                addView(TextView(context).apply { text = "Name" })
                addView(password, LinearLayout.LayoutParams(-1, 80))
                addView(button)
                addView(sensitive, LinearLayout.LayoutParams(-1, 80))
            })
        }
    }

    @Before fun device() {
        // The CPU encoder (JCODEC) records.
        ShadowBuild.setModel("SM-G93")
    }

    @After fun stop() {
        server.close()
        SdkHost.freshProcess()
    }

    private fun rule(type: String, screen: String) = JSONObject().put("type", type).put("screen", screen)

    /** Draws the screen again for a while, so that frames are captured. */
    private fun redraw(activity: ActivityController<*>) = repeat(8) {
        activity.get().window.decorView.requestLayout()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /**
     * The host starts the SDK on [screen] (the verify answer held until its window has focus), [act]
     * runs on it, then it goes to background; gives the frames of the session's video.
     */
    private fun <T : Activity> record(screen: Class<T>, act: (T) -> Unit = {}): List<Picture> {
        SdkHost.prepare(server, capture = true)
        ServiceContainer.getInstance().dataTransfer.encrypted = false
        server.holdMs = 800
        val activity = SdkHost.start(UXConfig.Builder("eu-key-1").build(), screen)
        activity.windowFocusChanged(true)
        val session = SdkHost.running()
        act(activity.get())
        redraw(activity)
        SdkHost.background(activity)
        // The video is read once the muxer has finished it and handed it to upload.
        SdkHost.waitFor("video and data handed to upload") {
            UploadManager.getInstance().store.findSession(session.localSessionId)?.let { it.zipFile != null && it.sessionDir != null } == true
        }
        val video = UploadManager.getInstance().store.findSession(session.localSessionId)!!.zipFile!!
        val grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video))
        val frames = generateSequence { grab.nativeFrame }.toList()
        assertTrue("frames recorded", frames.isNotEmpty())
        return frames
    }

    private fun Picture.luma(x: Int, y: Int) = getPlaneData(0)[y * width + x] + 128
    private fun Picture.red(x: Int, y: Int) = getPlaneData(2)[y / 2 * (width / 2) + x / 2] + 128

    @Test
    fun verifiedRulesMaskTheScreenEachNamesAndNotTheOther() {
        server.occlusions = JSONArray().put(rule("BLUR", "Halves").put("blurRadius", 40))
            .put(rule("OVERLAY", "OverlayScreen").put("color", Color.RED))
        val blurred = record(Halves::class.java)
        for (frame in blurred) {
            val row = frame.height / 2
            // Blurred: grey beside the edge in the middle, not red.
            assertTrue("luma beside the edge ${frame.luma(72, row)}", frame.luma(72, row) in 40..200)
            assertEquals(128.0, frame.red(40, row).toDouble(), 10.0)
        }

        SdkHost.freshProcess()
        val overlaid = record(OverlayScreen::class.java)
        for (frame in overlaid) {
            val row = frame.height / 2
            // Red all over: the luma of red on both halves, its chroma high.
            assertEquals(82.0, frame.luma(20, row).toDouble(), 6.0)
            assertEquals(82.0, frame.luma(140, row).toDouble(), 6.0)
            assertTrue(frame.red(40, row) > 200)
        }
    }

    @Test
    fun anOcclusionOfAKindThisClientDoesNotKnowLeavesTheOtherRulesApplied() {
        server.occlusions = JSONArray().put(rule("NEWER_KIND", "Halves")).put(rule("BLUR", "Halves").put("blurRadius", 40))
        SdkHost.prepare(server)
        SdkHost.start(UXConfig.Builder("eu-key-1").build(), Halves::class.java)
        SdkHost.running()
        val store = ServiceContainer.getInstance().ruleCache!!.store
        assertEquals(BlurOcclusion(40, true), store.getType(ScreenName("Halves")))
    }

    @Test
    fun allTextFieldsRuleCoversThePasswordFieldAndTheSensitiveViewStaysBlack() {
        server.occlusions = JSONArray().put(rule("OCCLUDE_ALL_TEXT_FIELDS", "Form"))
        lateinit var form: Form
        val frames = record(Form::class.java) {
            form = it
            ScreenshotModule.getInstance().sensitiveViewRegistry.registerManualView(it.sensitive, false)
        }
        val decor = form.window.decorView
        fun center(view: View, frame: Picture): Int {
            val at = IntArray(2).also(view::getLocationInWindow)
            val x = (at[0] + view.width / 2) * frame.width / decor.width
            val y = (at[1] + view.height / 2) * frame.height / decor.height
            return frame.luma(x, y)
        }
        for (frame in frames) {
            // Green would be about 145; covered is black.
            assertEquals(16.0, center(form.password, frame).toDouble(), 12.0)
            assertEquals(16.0, center(form.sensitive, frame).toDouble(), 12.0)
            assertTrue(center(form.button, frame) > 60)
        }
    }

    @Test
    fun tapOnAButtonRecordsItsScreenAction() {
        server.screenActionsEnabled = true
        record(Form::class.java) { form ->
            val at = IntArray(2).also(form.button::getLocationInWindow)
            val x = at[0] + form.button.width / 2f
            val y = at[1] + form.button.height / 2f
            val down = SystemClock.uptimeMillis()
            form.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
            form.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
            // The detector confirms a single tap once the double-tap timeout has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            val gestures = ServiceContainer.getInstance().getFrameStore()::gestures
            SdkHost.waitFor("tap recorded") { gestures().isNotEmpty() }
            val tap = gestures().single()
            val action = JSONObject(tap.snapshot.screenActionJson!!)
            assertEquals("Button", action.getString("key"))
            assertEquals("Button", action.getString("widget"))
            assertEquals("${at[0]},${at[1]},${at[0] + form.button.width},${at[1] + form.button.height}", action.getString("area"))
        }
    }
}
