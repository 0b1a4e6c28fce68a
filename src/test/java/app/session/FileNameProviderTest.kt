package app.session

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileNameProviderTest {

    private val app = RuntimeEnvironment.getApplication().also { BackendSessionStore.init(it) }

    @Test
    fun sessionFoldersLieUnderTheAppFilesDir() {
        val root = File(FileNameProvider.getRootPath(true))
        assertEquals(app.filesDir, root.parentFile)
        assertEquals(root.path, FileNameProvider.sessionsDirectory(true))
        assertEquals(File(root, "s1").path, FileNameProvider.folderPath("s1", true))
        assertTrue(FileNameProvider.isDataFile(FileNameProvider.fileName(true)))
    }

    @Test
    fun namesAreToldApartByKind() {
        assertTrue(FileNameProvider.isVideoFile("video.mp4"))
        assertTrue(FileNameProvider.isVideoFile("VIDEO.ZIP"))
        assertFalse(FileNameProvider.isVideoFile("data.zip"))
        assertFalse(FileNameProvider.isDataFile("video.zip"))
        assertFalse(FileNameProvider.isDataFile("data.json"))
        assertTrue(FileNameProvider.isBundleFile("bundle.zip"))
        assertFalse(FileNameProvider.isBundleFile("video.zip"))
    }

    @Test
    fun artifactsAreSplitAndEmptyFilesHoldNoData() {
        val folder = File(FileNameProvider.folderPath("s2", true)).apply { mkdirs() }
        File(folder, FileNameProvider.fileName(true)).writeText("{}")
        File(folder, "video.zip").createNewFile()

        val (data, rawVideo, encryptedVideo) = FileNameProvider.splitArtifacts(folder)
        assertNull(rawVideo)
        assertFalse(FileNameProvider.hasData(data))
        assertTrue(FileNameProvider.hasData(encryptedVideo))
        assertTrue(FileNameProvider.hasData(rawVideo))
    }
}
