package app.session

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionStopperTest {
    private val app = RuntimeEnvironment.getApplication().also { BackendSessionStore.init(it) }
    private val manager = LifecycleManager.run {
        INSTANCE = null
        initialize(app)
    }
    private val ctx = SessionContext(
        "a", "backend-a", VerifiedSettings("backend-a", true, true, 3, 4, null), File(app.filesDir, "sessions/a"), 0L, null, null
    )

    @Test
    fun manualStopOfARunningSessionRunsItsPlanAndEndsStopped() = runBlocking {
        assertSame(Proceed, manager.startSession2("a"))
        manager.verificationCompleted(ctx)
        manager.contextPhaseCompleted(ctx)
        manager.acknowledgeServiceStarted((manager.requestServiceStart(ctx) as Granted).lease)
        val stopper = SessionStopper(app, Mutex(), manager)

        assertTrue(stopper.stopSession(null, true, "", false, null))
        assertSame(Stopped, manager.state.value)
        assertFalse(stopper.stopSession(null, true, "", false, null))
    }

    @Test
    fun stopDuringVerificationCancelsItAndRecordsTheCancel() = runBlocking {
        assertSame(Proceed, manager.startSession2("v"))
        val stopper = SessionStopper(app, Mutex(), manager)

        assertTrue(stopper.stopSession(null, false, "", true, null))
        assertSame(Stopped, manager.state.value)
        assertEquals(4, CancelRegistry(app).loadCancelledSessions()["v"])
    }
}
