package app.session

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LifecycleManagerTest {

    /** The process-wide manager as the container creates it, fresh for each test. */
    private val manager = run {
        LifecycleManager.INSTANCE = null
        BackendSessionStore.init(RuntimeEnvironment.getApplication())
        ServiceContainer.getInstance().getLifecycleManager()
    }

    private fun context(id: String) = SessionContext(
        id, "backend-$id", VerifiedSettings("backend-$id", true, true, 3, 4, null),
        File("sessions", id), 0L, null, null
    )

    private val state get() = manager.state.value

    /** Drives one session from Idle to Running and returns its lease. */
    private suspend fun runToServiceStarting(id: String): StartLease {
        val ctx = context(id)
        assertSame(Proceed, manager.startSession2(id))
        assertTrue(manager.verificationCompleted(ctx))
        assertTrue(manager.contextPhaseCompleted(ctx))
        return (manager.requestServiceStart(ctx) as Granted).lease
    }

    @Test
    fun startsVerifyAndQueueWhileAStartIsUnderWay() = runBlocking {
        assertSame(Proceed, manager.startSession2("a"))
        assertEquals(VerifyingSession("a"), state)
        assertSame(AlreadyStarting, manager.startSession2("a"))

        assertSame(QueuedState.INSTANCE, manager.startSession2("b"))
        assertEquals(Stopping("a", null, StopReason.CANCELLED), state)
        assertSame(AlreadyQueuedState.INSTANCE, manager.startSession2("b"))
        assertTrue(manager.startSession2("a") is StopRestartRejected)

        assertEquals("b", manager.stopCompleted2())
        assertEquals(VerifyingSession("b"), state)
    }

    @Test
    fun phasesLeadToRunningAndStopEndsInStopped() = runBlocking {
        val lease = runToServiceStarting("a")
        assertEquals(ServiceStarting(context("a")), state)
        assertTrue(manager.isLeaseValid(lease))
        assertTrue(manager.acknowledgeServiceStarted(lease))
        assertEquals(RunningState(context("a")), state)

        assertEquals(StoppingSession(context("a")), manager.stopSession2(StopReason.MANUAL))
        assertEquals(Stopping("a", "backend-a", StopReason.MANUAL), state)
        assertSame(AlreadyStoppingState.INSTANCE, manager.stopSession2(StopReason.MANUAL))
        assertEquals(null, manager.stopCompleted2())
        assertSame(Stopped, state)
        assertSame(NotRunningState.INSTANCE, manager.stopSession2(StopReason.MANUAL))
    }

    @Test
    fun failuresInEachPhaseLeadToFailed() = runBlocking {
        manager.startSession2("a")
        manager.verificationFailed("a", VerifyFailureCode.INVALID_APP_KEY, "bad key")
        assertEquals(FailedState(VerifyFailureCode.INVALID_APP_KEY, "bad key"), state)

        runToServiceStarting("b")
        assertTrue(manager.failStuckServiceStarting("b"))
        assertTrue((state as FailedState).reason == VerifyFailureCode.INTERNAL_ERROR)

        manager.acknowledgeServiceStarted(runToServiceStarting("c"))
        manager.failSession(VerifyFailureCode.PRECONDITION_FAILED, "gone")
        assertEquals(FailedState(VerifyFailureCode.PRECONDITION_FAILED, "gone"), state)
    }

    @Test
    fun staleLeaseAndWrongPhaseAreRefused() = runBlocking {
        manager.startSession2("a")
        assertTrue(manager.requestServiceStart(context("a")) is SessionRejected)
        manager.stopSession2(StopReason.CANCELLED)
        manager.stopCompleted2()

        val lease = runToServiceStarting("b")
        manager.stopSession2(StopReason.CANCELLED)
        manager.stopCompleted2()
        val renewed = runToServiceStarting("b")
        assertFalse(manager.isLeaseValid(lease))
        assertFalse(manager.acknowledgeServiceStarted(lease))
        assertEquals(ServiceStarting(context("b")), state)
        assertTrue(manager.acknowledgeServiceStarted(renewed))
    }

    @Test
    fun backgroundStopsARunningSessionAndForegroundRestartsIt() = runBlocking {
        manager.acknowledgeServiceStarted(runToServiceStarting("a"))
        val background = manager.handleCommand(BackgroundEvent(1_000L))
        assertEquals(listOf<State>(StopSession(false)), background.effects)

        manager.stopSession2(StopReason.BACKGROUND)
        manager.stopCompleted2()
        val foreground = manager.handleCommand(AppMovedToForeground(2_000L))
        assertEquals(listOf<State>(DefaultState.INSTANCE), foreground.effects)
    }

    @Test
    fun shortBreakResumesWithinTheDelayAndRestartsAfterIt() = runBlocking {
        manager.acknowledgeServiceStarted(runToServiceStarting("a"))
        manager.handleCommand(ShortBreakConfig(5_000L))
        assertEquals(listOf<State>(PauseAllowanceEvent(true)), manager.handleCommand(BackgroundEvent(10_000L)).effects)
        assertEquals(
            listOf(PauseAllowanceEvent(false), BackgroundResumeEvent(3_000L, 5_000L)),
            manager.handleCommand(AppMovedToForeground(13_000L)).effects
        )
        manager.handleCommand(BackgroundEvent(20_000L))
        assertEquals(
            listOf(PauseAllowanceEvent(false), StopSession(false), DefaultState.INSTANCE),
            manager.handleCommand(AppMovedToForeground(25_000L)).effects
        )
    }
}
