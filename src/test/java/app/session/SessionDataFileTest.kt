package app.session

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import app.screenshot.ScreenshotModule
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenshot.model.UXCamOverlay
import com.vo2.stubs.ShadowSurfaceCodec
import com.vo2.stubs.VerifyStandIn
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

/** What a host's session puts in its data file: screens, gestures, occlusions and session properties. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSurfaceCodec.Codec::class, ShadowSurfaceCodec.InputSurface::class])
class SessionDataFileTest {
    class Home : Activity()
    class Checkout : Activity()

    private val server = VerifyStandIn()

    @After fun stop() {
        server.close()
        SdkHost.freshProcess()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A finger down and up 50 ms later at ([x], [y]), then 100 ms without touch. */
    private fun tap(activity: ActivityController<*>, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        val window = activity.get().window
        window.callback.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(50)
        window.callback.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(100)
    }

    @Test
    fun hostSessionWritesItsScreensGesturesOcclusionsAndPropertiesToTheDataFile() {
        SdkHost.prepare(server)
        server.holdMs = 800
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
        val container = ServiceContainer.getInstance()
        container.dataTransfer.encrypted = false
        val config = UXConfig.Builder("eu-key-1").occlusions(listOf(UXCamOverlay.Builder().setWithoutGesture(false).build())).build()
        val home = SdkHost.start(config, Home::class.java).windowFocusChanged(true)
        val store = container.getSessionStore()
        // Set while the start is still verifying: refused.
        store.setSessionProperty("early", 1)
        val session = SdkHost.running()
        idle(300)
        tap(home, 20f, 20f)
        idle(400)

        home.pause()
        val checkout = Robolectric.buildActivity(Checkout::class.java).setup().windowFocusChanged(true)
        home.stop()
        idle(500)
        container.getScreenCapturer().tagScreen(checkout.get(), SubmissionMode.MANUAL, SubmissionSource.SERVICE_HANDLER, "Basket", "Basket")
        idle(300)
        // Four quick taps in one place: two double taps, a rage tap.
        repeat(4) { tap(checkout, 40f, 40f) }
        idle(1500)
        ScreenshotModule.getInstance().sensitiveViewRegistry.registerManualView(checkout.get().window.decorView, false)
        store.setSessionProperty("plan", "pro")
        store.setSessionProperty("coupon", null)
        idle(200)

        checkout.pause().stop()
        idle(700)
        SdkHost.waitFor("data file handed to upload") {
            UploadManager.getInstance().store.findSession(session.localSessionId)?.sessionDir?.isFile == true
        }
        val data = JSONObject(File(session.sessionFolder, FileNameProvider.fileName(true)).readText())
        val screens = data.getJSONArray("screens").let { array -> List(array.length()) { array.getJSONObject(it) } }
        assertEquals(listOf("Home", "Checkout", "Basket"), screens.map { it.getString("an") })
        assertEquals(listOf(0.0, 0.85, 1.365), screens.map { it.getDouble("at") })
        assertEquals("Basket", screens[2].getString("tb"))
        // Gestures under their screen: [x, y, orientation, type, responsive, time, trail, rage, action].
        assertEquals("[[20,20,1,0,0,0.3,[],0,{}]]", screens[0].getJSONArray("cor").toString())
        assertEquals("[[40,40,1,1,0,1.665,[],1,{}],[40,40,1,1,0,1.965,[],1,{}]]", screens[2].getJSONArray("cor").toString())
        assertEquals("rageTap", data.getJSONArray("events").getJSONObject(0).getString("name"))
        // The config's overlay from the start, the marked view from when it was marked.
        assertEquals("""{"*":[{"t":"overlay","s":"config","tg":"screen","a":[[0,null]]}],""" +
            """"Basket":[{"t":"view","s":"manual","tg":"view","a":[[3.765,null]]}]}""", data.getJSONObject("occlusion").toString())
        assertEquals("""{"coupon":null,"plan":"pro"}""", data.getJSONObject("sessionProperties").toString())
    }
}
