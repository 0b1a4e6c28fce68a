package com.vo2.devicesync

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.vo2.TestPromise
import com.vo2.stubs.AndroidKeyStoreProvider
import com.vo2.stubs.WorkoutBackend
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.Security
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sync = DeviceSyncPackage().createNativeModules(ReactApplicationContext(app)).single() as DeviceSyncPackage.Module
  private val backend = WorkoutBackend("token-7")
  private val device = SyncDeviceStandIn(ADDRESS)
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

  @Before
  fun setUp() {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    device.files[1_100_000_001L] = fit(1_100_000_001L, 40)
    device.files[1_100_000_002L] = fit(1_100_000_002L, 300)
  }

  @After fun tearDown() = backend.close()

  private fun call(method: (Promise) -> Unit) = TestPromise().also { method(it.promise) }

  private fun configure(url: String = backend.url()) =
      call { sync.configure("7", ADDRESS, "token-7", url, "", "en", it) }

  private fun status() = JSONObject(call { sync.status("7", it) }.await() as String)

  /** Runs the service that the app asked Android to start, until its run has ended. */
  private fun runStartedService(): ServiceController<DeviceSyncService> {
    val intent = shadowOf(app).nextStartedService
    assertEquals(DeviceSyncService::class.java.name, intent.component!!.className)
    return Robolectric.buildService(DeviceSyncService::class.java, intent).create().startCommand(0, 1).also {
      waitFor { !DeviceSyncService.running }
    }
  }

  private fun waitFor(condition: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!condition()) check(System.currentTimeMillis() < until).also { Thread.sleep(10) }
  }

  /** Fires the next scheduled wake alarm, as Android does when it is due. */
  private fun fireWake() {
    alarms.nextScheduledAlarm!!.operation!!.send()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun storedFiles() = SyncDatabase(app).use { it.listFiles("7", ADDRESS) }

  @Test
  fun configureStoresTheDeviceAndStatusReportsIt() {
    assertEquals("7", JSONObject(configure().await() as String).getString("owner"))
    assertEquals(ADDRESS, status().getString("device"))
    assertEquals("idle", status().getString("phase"))
    assertEquals("{}", call { sync.status("8", it) }.await())
    // The wake alarm is set, and a backend that is not HTTPS is refused.
    assertNotNull(alarms.peekNextScheduledAlarm())
    assertEquals("DEVICE_CONFIG", configure("http://127.0.0.1:1").also { it.await() }.errorCode)
  }

  @Test
  fun startDownloadsNotifiesUploadsAndTheReceiptPollMarksFilesSynced() {
    configure().await()
    call { sync.start(false, it) }.await()
    runStartedService()

    val files = storedFiles()
    assertEquals(2, files.length())
    for (i in 0 until files.length()) {
      val file = files.getJSONObject(i)
      assertArrayEquals(device.files[file.getLong("stamp")], File(file.getString("path")).readBytes())
    }
    assertEquals("processing", status().getString("phase"))
    assertEquals(2, status().getInt("received"))
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    assertEquals("Device transfer finished; uploading and processing continue",
        notifications.getNotification(523).extras.getString("android.text"))

    val upload = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vo2-device-upload").get().single()
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(upload.id)
    assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(upload.id).get()!!.state)
    assertEquals(setOf("igpsport-1100000001.fit", "igpsport-1100000002.fit"), backend.uploads.map { it.filename }.toSet())
    backend.uploads.forEach { assertArrayEquals(device.files[it.filename.filter(Char::isDigit).toLong()], it.bytes) }
    assertEquals(2, status().getInt("done"))
    assertEquals("complete", status().getString("phase"))
  }

  @Test
  fun pauseStopsTheServiceAndTurnsAutoOff() {
    configure().await()
    call { sync.pause(it) }.await()
    assertEquals(DeviceSyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(false, status().getBoolean("auto"))
    assertEquals("paused", status().getString("phase"))
    assertNull(alarms.peekNextScheduledAlarm())
    // A pending start is skipped while paused.
    call { sync.start(true, it) }.await()
    assertNull(alarms.peekNextScheduledAlarm())
  }

  @Test
  fun aWorkoutLeaseStopsSyncUntilItEnds() {
    configure().await()
    device.holdDownloads = true
    call { sync.start(false, it) }.await()
    val service = Robolectric.buildService(DeviceSyncService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    waitFor { storedFiles().length() == 2 }

    val begin = call { sync.beginWorkoutSession("7", ADDRESS, "7", "Rider", false, it) }
    assertEquals(DeviceSyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    waitFor { !DeviceSyncService.running }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    val lease = begin.await() as String
    assertEquals("idle", status().getString("phase"))
    assertEquals("DEVICE_BUSY", call { sync.beginWorkoutSession("7", ADDRESS, "7", "Rider", false, it) }.also { it.await() }.errorCode)
    assertNull(call { sync.renewWorkoutSession("7", ADDRESS, lease, it) }.also { it.await() }.errorCode)
    fireWake() // during the lease the wake only waits for its end
    assertNull(shadowOf(app).nextStartedService)

    call { sync.endWorkoutSession("7", ADDRESS, lease, true, true, it) }.await()
    device.holdDownloads = false
    fireWake()
    runStartedService()
    assertEquals(2, status().getInt("received"))
  }

  @Test
  fun clearForgetsTheOwnerAndCancelsUploads() {
    configure().await()
    UploadWorker.enqueueUpload(app)
    call { sync.clear("7", it) }.await()
    assertEquals("{}", call { sync.status("7", it) }.await())
    assertEquals(DeviceSyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(WorkInfo.State.CANCELLED,
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("vo2-device-upload").get().single().state)
    assertNull(alarms.peekNextScheduledAlarm())
  }

  @Test
  fun anOversizedFileIsSkippedAndTheNextFileStillUploads() {
    configure().await()
    val folder = File(app.filesDir, "device-sync").apply { mkdirs() }
    val big = File(folder, "igpsport-1100000002.fit").apply { java.io.RandomAccessFile(this, "rw").use { it.setLength(21L shl 20) } }
    val small = File(folder, "igpsport-1100000001.fit").apply { writeBytes(device.files[1_100_000_001L]!!) }
    SyncDatabase(app).use { db ->
      for ((stamp, file) in listOf(1_100_000_001L to small, 1_100_000_002L to big)) {
        db.addFileEntry("7", ADDRESS, stamp, file.length())
        db.updateFileColumn("7", ADDRESS, stamp, "path", file.path)
      }
    }
    UploadWorker.enqueueUpload(app)
    val upload = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vo2-device-upload").get().single()
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(upload.id)
    assertEquals(listOf("igpsport-1100000001.fit"), backend.uploads.map { it.filename })
  }

  @Test
  fun databaseKeepsRowsRelistsReportedOnesAndKeepsTheSecret() {
    SyncDatabase(app).use { db ->
      db.saveCredentials("7", ADDRESS, "token-7", "https://127.0.0.1:1")
      assertEquals("token-7", db.decryptSecret())
      db.insertFile("7", ADDRESS, 5, 100, "7")
      db.updateFileColumn("7", ADDRESS, 5, "path", "/x.fit")
      db.insertFile("7", ADDRESS, 5, 999, "9") // an existing row keeps its values
      db.insertFile("7", ADDRESS, 6, 100, "7")
      db.markUnlisted("7", ADDRESS)
      db.addFileEntry("7", ADDRESS, 5, 100) // reported again: listed
      val file = db.listFiles("7", ADDRESS).getJSONObject(1)
      assertEquals(listOf("100", "/x.fit", "7"), listOf(file.getString("size"), file.getString("path"), file.getString("recipient")))
      assertEquals(listOf(1, 1), db.getSyncStatus().let { listOf(it.getInt("total"), it.getInt("received")) })
      try {
        db.saveCredentials("8", ADDRESS, "other", "http://127.0.0.1:1")
      } catch (expected: IllegalArgumentException) {}
      assertEquals("token-7", db.decryptSecret())
    }
  }

  private companion object {
    const val ADDRESS = "00:11:22:33:AA:BB"

    /** A FIT activity file: header, a file_id definition and record, then the CRC. */
    fun fit(stamp: Long, padding: Int): ByteArray {
      val data = ByteArrayOutputStream()
      data.write(byteArrayOf(0x40, 0, 0, 0, 0, 2, 0, 1, 0, 4, 4, 0x86.toByte()))
      data.write(byteArrayOf(0, 4) + ByteArray(4) { (stamp shr (8 * it)).toByte() })
      repeat(padding) { data.write(0) }
      val size = data.size()
      val header = byteArrayOf(14, 0x10, 0x52, 0x08) + ByteArray(4) { (size shr (8 * it)).toByte() } + ".FIT".toByteArray() + byteArrayOf(0, 0)
      val body = header + data.toByteArray()
      var crc = 0
      for (b in body) {
        crc = crc xor (b.toInt() and 255)
        repeat(8) { crc = (if (crc and 1 != 0) 0xA001 else 0) xor (crc ushr 1) }
      }
      return body + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }
  }
}
