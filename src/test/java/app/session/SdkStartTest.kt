package app.session

import android.app.Activity
import android.os.Looper
import com.uxcam.datamodel.UXConfig
import com.vo2.stubs.ShadowSurfaceCodec
import com.vo2.stubs.VerifyStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The SDK started as a host app starts it: verified, running, and its data file handed to upload on background. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSurfaceCodec.Codec::class, ShadowSurfaceCodec.InputSurface::class])
class SdkStartTest {
    private val server = VerifyStandIn()

    /** A fresh process: the process-wide SDK parts of earlier tests are dropped. */
    private fun freshProcess() {
        ServiceContainer.instance = null
        ProcessVisibilityTracker.instance = null
        LifecycleManager.INSTANCE = null
    }

    @After fun stop() {
        server.close()
        freshProcess()
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what: ${LifecycleManager.INSTANCE?.state?.value}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun hostStartRecordsASessionAndHandsItsDataToUploadOnBackground() {
        val app = RuntimeEnvironment.getApplication()
        BackendSessionStore.init(app)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            android.os.Bundle().apply { putString(ManifestVerificationEnvironmentReader.VERIFY_URL_KEY, server.verifyUrl()) }
        val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The device's H.264 encoder.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
        freshProcess()
        val container = ServiceContainer.getInstance()
        // The host starts the SDK from its first activity.
        val activity = Robolectric.buildActivity(Activity::class.java).create()
        container.getLifecycleHandler().startWithConfiguration(UXConfig.Builder("eu-key-1").build(), activity.get())
        activity.start().postCreate(null).resume().visible()

        val lifecycle = container.getRecordingManager()
        waitFor("session running") { lifecycle.state.value is RunningState }
        val session = (lifecycle.state.value as RunningState).session
        assertEquals("eu-key-1", server.requests.single()["appKey"])
        assertEquals(server.sessionIds.single(), session.backendSessionId)
        assertSame(session, container.getPipeline().currentSession)

        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        waitFor("data file handed to upload") {
            UploadManager.getInstance().store.findSession(session.localSessionId)?.sessionDir?.isFile == true
        }
        assertEquals(session.backendSessionId, UploadManager.getInstance().store.findSession(session.localSessionId)!!.backendSessionId)
    }
}
