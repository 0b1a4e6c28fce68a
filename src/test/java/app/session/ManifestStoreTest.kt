package app.session

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManifestStoreTest {
    @Test
    fun sessionFolderFilesAndStatusArePersistedInTheUploadManifest() {
        BackendSessionStore.init(RuntimeEnvironment.getApplication())
        val folder = File(FileNameProvider.getRootPath(true), "local-1").apply { mkdirs() }
        val state = UploadSession(System.currentTimeMillis(), "local-1").apply {
            setSessionFile(folder)
            sessionDir = File(folder, "data.zip")
            zipFile = File(folder, "video.mp4")
            backendSessionId = "B-ü" // non-ASCII survives the UTF-8 round trip
            phase = ScheduleState.READY
        }
        ManifestStore.saveManifest(state)
        assertTrue(File(folder, "upload_manifest.json").isFile)
        assertEquals("B-ü", BackendSessionStore.readBackendSessionId(folder))

        // A failed attempt is counted and the next one scheduled about five minutes on.
        val delay = state.scheduleNextAttempt()
        assertTrue(delay in 282_150L..311_850L)
        ManifestStore.saveManifest(state)
        ManifestStore.updateStatus("local-1", ScheduleState.COMPLETED)

        val reread = UploadSession(0, "local-1")
        ManifestStore.readManifest(ManifestStore.getManifestFile("local-1"))!!.applyToState(reread)
        assertEquals(ScheduleState.COMPLETED, reread.phase)
        assertEquals(1, reread.retryCount)
        assertEquals(listOf(state.sessionDir, state.zipFile, folder), listOf(reread.sessionDir, reread.zipFile, reread.sessionFile))
        assertEquals("B-ü", reread.backendSessionId)
    }
}
