package app.session

import android.app.Activity
import com.uxcam.datamodel.UXConfig
import com.vo2.stubs.S3UploadStandIn
import com.vo2.stubs.ShadowSurfaceCodec
import com.vo2.stubs.VerifyStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

/** The SDK started as a host app starts it: verified, running, and its data file handed to upload on background. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSurfaceCodec.Codec::class, ShadowSurfaceCodec.InputSurface::class])
class SdkStartTest {
    private val server = VerifyStandIn()
    private val uploads = S3UploadStandIn(1L shl 20)

    @After fun stop() {
        server.close()
        uploads.close()
        SdkHost.freshProcess()
    }

    @Test
    fun hostStartRecordsASessionAndHandsItsDataToUploadOnBackground() {
        SdkHost.prepare(server)
        // The device's H.264 encoder.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
        // The host starts the SDK from its first activity.
        val activity = SdkHost.start(UXConfig.Builder("eu-key-1").build(), Activity::class.java)
        val container = ServiceContainer.getInstance()
        val session = SdkHost.running()
        assertEquals("eu-key-1", server.requests.single()["appKey"])
        assertEquals(server.sessionIds.single(), session.backendSessionId)
        assertSame(session, container.getPipeline().currentSession)

        SdkHost.background(activity)
        SdkHost.waitFor("data file handed to upload") {
            UploadManager.getInstance().store.findSession(session.localSessionId)?.sessionDir?.isFile == true
        }
        assertEquals(session.backendSessionId, UploadManager.getInstance().store.findSession(session.localSessionId)!!.backendSessionId)
    }

    @Test
    fun aSessionStillPendingWhenTheAppReturnsIsKeptForUpload() {
        SdkHost.prepare(server)
        val activity = SdkHost.start(UXConfig.Builder("eu-key-1").build(), Activity::class.java)
        val first = SdkHost.running()
        SdkHost.background(activity)
        SdkHost.waitFor("data file handed to upload") {
            UploadManager.getInstance().store.findSession(first.localSessionId)?.sessionDir?.isFile == true
        }
        activity.restart().resume()
        val next = SdkHost.running()
        SdkHost.background(activity)
        // The return's upload task ran before this hand-off, on the same upload thread.
        SdkHost.waitFor("next session's data handed to upload") {
            UploadManager.getInstance().store.findSession(next.localSessionId)?.sessionDir?.isFile == true
        }
        assertTrue(UploadManager.getInstance().store.findSession(first.localSessionId)?.sessionDir?.isFile == true)
    }

    @Test
    fun uploadedSessionsFolderIsDroppedAndTheReturningAppRecordsANewSession() {
        SdkHost.prepare(server, wifi = true)
        server.uploads = uploads
        val activity = SdkHost.start(UXConfig.Builder("eu-key-1").build(), Activity::class.java)
        val first = SdkHost.running()
        SdkHost.background(activity)
        SdkHost.waitFor("data uploaded") { uploads.stored.keys.any { it.startsWith("sessions/${first.backendSessionId}/") } }
        SdkHost.waitFor("session folder dropped") { !first.sessionFolder.exists() }

        // The app comes back: a new session runs and ends in turn; the host's handler (SdkHost) fails
        // the test on anything uncaught.
        activity.restart().resume()
        val next = SdkHost.running()
        assertNotEquals(first.localSessionId, next.localSessionId)
        SdkHost.background(activity)
        SdkHost.waitFor("next session's data handed to upload") {
            UploadManager.getInstance().store.findSession(next.localSessionId)?.sessionDir?.isFile == true
        }
    }
}
