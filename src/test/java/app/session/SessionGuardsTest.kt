package app.session

import android.app.Activity
import android.content.Context
import com.uxcam.datamodel.UXConfig
import com.vo2.stubs.CancelBackend
import com.vo2.stubs.S3UploadStandIn
import com.vo2.stubs.ShadowSurfaceCodec
import com.vo2.stubs.VerifyStandIn
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The SDK's start checks, crash handling, log upload, backend cancel and session filter, as a host app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSurfaceCodec.Codec::class, ShadowSurfaceCodec.InputSurface::class])
class SessionGuardsTest {
    private val server = VerifyStandIn()
    private val uploads = S3UploadStandIn(1L shl 20)
    private val cancels = CancelBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() {
        server.close()
        uploads.close()
        cancels.close()
        SdkHost.freshProcess()
    }

    private fun start(key: String) = SdkHost.start(UXConfig.Builder(key).build(), Activity::class.java)

    @Test
    fun blankKeyIsRefusedWithoutVerifyWhileAGoodKeyRuns() {
        SdkHost.prepare(server)
        start("   ")
        SdkHost.waitFor("blank key refused") {
            (LifecycleManager.INSTANCE?.state?.value as? FailedState)?.reason == VerifyFailureCode.PRECONDITION_FAILED
        }
        assertEquals(0, server.requests.size)

        SdkHost.prepare(server)
        start("eu-key-1")
        SdkHost.running()
        assertEquals("eu-key-1", server.requests.single()["appKey"])
    }

    @Test
    fun pendingOptOutIsStoredAndRefusedThenOptInRecords() {
        SdkHost.prepare(server)
        val refusals = mutableListOf<String>()
        ServiceContainer.getInstance().getSessionStore().listeners += object : VerificationListener {
            override fun onVerificationSuccess() {}
            override fun onVerificationFailed(error: String) { refusals += error }
        }
        ServiceContainer.getInstance().optOut.pendingStatus = 1
        start("eu-key-1")
        SdkHost.waitFor("opt-out refused") { refusals.isNotEmpty() }
        assertEquals(listOf("User has opted out"), refusals)
        assertTrue(app.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE).getBoolean("opt_out", false))
        assertEquals(0, server.requests.size)

        SdkHost.prepare(server)
        ServiceContainer.getInstance().optOut.pendingStatus = 0
        start("eu-key-1")
        SdkHost.running()
        assertEquals(-1, ServiceContainer.getInstance().optOut.pendingStatus)
    }

    @Test
    fun crashOnARunningSessionEndsItCrashedJournalsItAndReachesTheAppsHandler() {
        SdkHost.prepare(server)
        ServiceContainer.getInstance().dataTransfer.encrypted = false
        val appCrashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> appCrashes += e }
        start("eu-key-1")
        val session = SdkHost.running()

        val crash = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, appCrashes.single())
        val journal = JSONObject(File(session.sessionFolder, "session_recovery.json").readText())
        assertEquals(session.backendSessionId, journal.getString("backendSessionId"))
        assertTrue(journal.getJSONObject("crashData").toString().contains("boom"))
        SdkHost.waitFor("crashed data file handed to upload") {
            UploadManager.getInstance().store.findSession(session.localSessionId)?.sessionDir?.isFile == true
        }
        val data = JSONObject(UploadManager.getInstance().store.findSession(session.localSessionId)!!.sessionDir!!.readText())
        assertEquals(true, data.getJSONObject("session").getBoolean("isc"))
    }

    @Test
    fun debugLogOfAnEarlierSessionIsUploaded() {
        SdkHost.prepare(server, wifi = true)
        server.uploads = uploads
        val log = File(FileNameProvider.getRootPath(true), "earlier/UXCamDebugLog.log")
        log.parentFile!!.mkdirs()
        log.writeText("earlier session's log\n")
        // The session's debug log (LogFileManager) tries the leftover log first and gets 503;
        // SdkLogUploader sends it again once the session runs.
        uploads.failNext(1, 503)
        start("eu-key-1")
        SdkHost.running()
        SdkHost.waitFor("debug log uploaded") { uploads.stored.values.any { it.type == "sdklogs" } }
        assertEquals(listOf("sdklogs", "sdklogs"), uploads.requests)
        assertEquals("earlier session's log\n", String(uploads.stored.values.single { it.type == "sdklogs" }.bytes))
    }

    @Test
    fun stopDuringVerificationSendsItsCancelWithTheNextUpload() {
        SdkHost.prepare(server, wifi = true)
        server.uploads = uploads
        server.cancelBackend = cancels
        server.holdMs = 800
        val activity = start("eu-key-1")
        SdkHost.background(activity)
        SdkHost.waitFor("cancel queued") {
            server.sessionIds.isNotEmpty() &&
                SharedPrefsWriter(app).getCancelSessionIDsWithCancelledReason()[server.sessionIds[0]] == CancelReason.ALREADY_IN_BACKGROUND.code
        }
        assertEquals(0, cancels.requests.get())

        // The next session's upload sends the queued cancel.
        server.holdMs = 0
        activity.restart().resume()
        SdkHost.running()
        SdkHost.background(activity)
        SdkHost.waitFor("cancel sent") { cancels.cancels.isNotEmpty() }
        assertEquals(CancelReason.ALREADY_IN_BACKGROUND.code, JSONObject(cancels.cancels.single()).getInt("reasonForCancellation"))
    }

    /** Runs a session under the verified [rules] until the app goes to background, and gives it. */
    private fun sessionUnder(rules: String): SessionContext {
        SdkHost.prepare(server)
        server.sessionFilterRules = JSONArray(rules)
        val activity = start("eu-key-1")
        val session = SdkHost.running()
        SdkHost.background(activity)
        return session
    }

    @Test
    fun filterRulesThatRejectTheSessionCancelItForDataFilterAndRulesThatAcceptItLeaveItToUpload() {
        val rejected = sessionUnder("""[{"attribute":"duration","operator":"gt","value":[3600]}]""")
        val dataFilter = CancelReason.DATA_FILTER.code
        SdkHost.waitFor("backend cancel queued") {
            SharedPrefsWriter(app).getCancelSessionIDsWithCancelledReason()[rejected.backendSessionId] == dataFilter
        }
        // The cancel service's registry entry and marker stand until the upload manager drops the
        // cancelled session's files.
        SdkHost.waitFor("cancelled session's files dropped") { !File(rejected.sessionFolder, FileNameProvider.fileName(true)).exists() }
        assertNull(UploadManager.getInstance().store.findSession(rejected.localSessionId))

        val kept = sessionUnder("""[{"attribute":"duration","operator":"lt","value":[3600]}]""")
        SdkHost.waitFor("data file handed to upload") {
            UploadManager.getInstance().store.findSession(kept.localSessionId)?.sessionDir?.isFile == true
        }
        assertNull(CancelRegistry(app).loadCancelledSessions()[kept.localSessionId])
    }
}
