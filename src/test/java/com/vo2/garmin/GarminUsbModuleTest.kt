package com.vo2.garmin

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.util.Base64
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.vo2.TestPromise
import com.vo2.stubs.FolderDocumentsProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.shadows.StorageVolumeBuilder

@RunWith(RobolectricTestRunner::class)
class GarminUsbModuleTest {
  @get:Rule val temp = TemporaryFolder()
  private val app = RuntimeEnvironment.getApplication()
  private val context = ReactApplicationContext(app)
  private val usb = GarminPackage().createNativeModules(context).filterIsInstance<GarminUsbModule>().single()
  private val authority = "com.vo2.test.documents"
  private val tree = DocumentsContract.buildTreeDocumentUri(authority, "device")

  /** The USB device's volume as a folder, served through a documents provider. */
  private fun device(vararg files: Pair<String, String>): File {
    val info = ProviderInfo().apply {
      this.authority = this@GarminUsbModuleTest.authority
      exported = true
      grantUriPermissions = true
      readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
      writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
    }
    ContentProviderController.of(FolderDocumentsProvider(temp.root)).create(info)
    files.forEachIndexed { i, (path, text) ->
      File(temp.root, "device/$path").apply { parentFile!!.mkdirs(); writeText(text); setLastModified(1_000_000L * (i + 1)) }
    }
    return File(temp.root, "device").apply { mkdirs() }
  }

  private fun call(method: (TestPromise) -> Unit): Any? = TestPromise().also(method).await()

  private fun rejection(method: (TestPromise) -> Unit): String? = TestPromise().also { method(it); it.await() }.errorCode

  private fun plug(vendorId: Int, product: String, interfaceClass: Int = 0) {
    val config = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(UsbInterface(0, 0, "", interfaceClass, 0, 0))) }
    val device =
        UsbDevice.Builder("/dev/bus/usb/001/00$vendorId", vendorId, 1, 0, 0, 0, "Maker", product, "1.0",
                arrayOf(config), "serial", false, false, false, false, false)
            .build(IUsbSerialReader.Default())
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)
  }

  @Test
  fun detectsGarminAndFitnessDevicesOverUsbAndVolumes() {
    assertEquals(false, call { usb.isGarminConnected(it.promise) })
    assertEquals(false, call { usb.isFitnessDeviceConnected(it.promise) })

    plug(0x1234, "Card reader", interfaceClass = 8) // mass storage: any such device may hold FIT files
    assertEquals(false, call { usb.isGarminConnected(it.promise) })
    assertEquals(true, call { usb.isFitnessDeviceConnected(it.promise) })

    plug(GarminUsbModule.GARMIN_VENDOR_ID, "Edge 530")
    assertEquals(true, call { usb.isGarminConnected(it.promise) })
    val garmins = call { usb.getGarminDevicesInfo(it.promise) } as ReadableArray
    assertEquals(1, garmins.size())
    assertEquals("Edge 530", garmins.getMap(0).getString("productName"))
    assertEquals(0x091E, garmins.getMap(0).getInt("vendorId"))
  }

  @Test
  fun removableVolumesCountUnlessTheyLookLikeSdCards() {
    val storage = shadowOf(app.getSystemService(StorageManager::class.java))
    fun volume(id: String, label: String) =
        StorageVolumeBuilder(id, temp.newFolder(id), label, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsRemovable(true).setIsPrimary(false).build()
    storage.addStorageVolume(volume("sd", "SanDisk SD card"))
    assertEquals(false, call { usb.isFitnessDeviceConnected(it.promise) })

    storage.addStorageVolume(volume("edge", "GARMIN"))
    assertEquals(true, call { usb.isFitnessDeviceConnected(it.promise) })
    val volumes = call { usb.getStorageVolumesInfo(it.promise) } as ReadableArray
    assertEquals(listOf("SanDisk SD card", "GARMIN"), (0 until volumes.size()).map { volumes.getMap(it).getString("description") })
    assertTrue(volumes.getMap(1).getBoolean("isRemovable"))
    assertEquals(Environment.MEDIA_MOUNTED, volumes.getMap(1).getString("state"))
  }

  @Test
  fun pickedTreeIsPersistedCheckedAndCleared() {
    device()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }
    val picked = TestPromise().also { usb.requestActivitiesAccess(it.promise) }
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
    context.onActivityResult(activity, picker.requestCode, Activity.RESULT_OK, Intent().setData(tree))
    assertEquals(tree.toString(), (picked.await() as ReadableMap).getString("treeUri"))

    assertEquals(tree.toString(), call { usb.getPersistedTreeUri(it.promise) })
    assertEquals(true, call { usb.checkTreeAccessible(tree.toString(), it.promise) })
    val elsewhere = DocumentsContract.buildTreeDocumentUri("com.vo2.test.gone", "device")
    assertEquals(false, call { usb.checkTreeAccessible(elsewhere.toString(), it.promise) })

    assertEquals(true, call { usb.clearPersistedTreeUri(it.promise) })
    assertNull(call { usb.getPersistedTreeUri(it.promise) })
  }

  @Test
  fun listsFitFilesNewestFirstCopiesOneAndCleansTheCache() {
    device("GARMIN/Activity/old.fit" to "old ride", "GARMIN/Activity/notes.txt" to "x", "GARMIN/Activity/new.FIT" to "new ride")
    val listed = call { usb.listFitFiles(tree.toString(), it.promise) } as ReadableMap
    assertEquals("Activity", listed.getString("folderName"))
    val files = listed.getArray("files")!!
    assertEquals(listOf("new.FIT", "old.fit"), (0 until files.size()).map { files.getMap(it).getString("name") })
    assertEquals(8.0, files.getMap(1).getDouble("size"), 0.0)

    val copied = call { usb.copyFitFileToCache(files.getMap(0).getString("uri")!!, "new.FIT", it.promise) } as ReadableMap
    val cached = File(copied.getString("path")!!)
    assertEquals(File(app.cacheDir, "garmin/new.FIT"), cached)
    assertEquals("new ride", cached.readText())

    assertEquals(true, call { usb.cleanCache(it.promise) })
    assertFalse(cached.exists())
  }

  @Test
  fun probesTheLayoutAndWritesAWorkoutIntoNewFiles() {
    val root = device("GARMIN/Activity/a.fit" to "ride", "GARMIN/NewFiles/.keep" to "")
    val layout = call { usb.probeStorageLayout(tree.toString(), it.promise) } as ReadableMap
    assertEquals("GARMIN", layout.getString("garminFolderName"))
    assertEquals("Activity", layout.getString("activitiesFolderName"))
    assertEquals("NewFiles", layout.getString("writeFolderName"))
    assertTrue(layout.getBoolean("canWrite"))

    fun write(name: String, text: String) =
        call { usb.writeFitFileToDevice(tree.toString(), name, Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP), it.promise) }
    assertEquals("plan.fit", (write("plan", "first") as ReadableMap).getString("fileName"))
    write("plan.fit", "second") // the same name replaces the earlier file
    assertEquals("second", File(root, "GARMIN/NewFiles/plan.fit").readText())
    assertEquals(listOf(".keep", "plan.fit"), File(root, "GARMIN/NewFiles").list()!!.sorted())

    assertEquals("E_WRITE", rejection { usb.writeFitFileToDevice(tree.toString(), "empty", "", it.promise) })
  }
}
