package app.session

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionRecoveryJournalTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun crashJournalIsWrittenAndReadBackThroughItsBackupAfterAnInterruptedSwap() = runBlocking {
        BackendSessionStore.init(app)
        val manager = LifecycleManager.run { INSTANCE = null; initialize(app) }
        val ctx = SessionContext("s1", "b1", VerifiedSettings("b1", true, true, 3, 4, null), File("sessions", "s1"), 0L, null, null)
        manager.startSession2("s1")
        manager.verificationCompleted(ctx)
        manager.contextPhaseCompleted(ctx)
        manager.acknowledgeServiceStarted((manager.requestServiceStart(ctx) as Granted).lease)

        val crash = JSONObject().put("exception", "java.lang.IllegalStateException: boom")
        val written = SessionRecoveryJournal.recordCrashJournal(crash)!!
        assertEquals("s1", written.localSessionId)
        assertEquals("b1", written.backendSessionId)

        // A crash between moving the journal aside and renaming the new one in leaves only the .bak.
        val dir = File(FileNameProvider.folderPath("s1", true))
        val journal = File(dir, "session_recovery.json")
        assertTrue(journal.renameTo(File(dir, "session_recovery.json.bak")))
        val read = SessionRecoveryJournal.readJournal(dir)!!
        assertEquals(crash.toString(), read.crashData.toString())
        assertTrue(read.dataEncrypted)
        assertTrue(journal.exists())
        assertFalse(File(dir, "session_recovery.json.bak").exists())
    }
}
