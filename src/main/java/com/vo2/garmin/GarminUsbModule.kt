/*
 * Connects a React Native JavaScript layer to Android USB and Storage Access Framework APIs so the
 * app can detect attached fitness devices, get a persisted grant on a folder of their storage,
 * list and copy .fit files from it, and write .fit workout files back. Detection reads
 * UsbManager's device list and StorageManager's mounted removable volumes. The two picker methods
 * launch ACTION_OPEN_DOCUMENT_TREE and park their Promise in pickPromise; onActivityResult settles
 * that promise after taking a persistable read/write grant on the chosen tree. The returned tree
 * URI string is then passed back into listFitFiles, probeStorageLayout and writeFitFileToDevice.
 * These walk the tree through DocumentFile using capped breadth-first searches built on
 * listChildrenSafe and findNamedChild, and most bridge methods turn exceptions into rejections
 * with an E_ code.
 */
package com.vo2.garmin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Registers itself as an ActivityEventListener in init so picker results reach onActivityResult,
 * and holds at most one pending picker promise at a time.
 */
class GarminUsbModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  companion object {
    const val NAME = "GarminUsbModule"
    /**
     * USB vendor id compared in isGarminConnected, getGarminDevicesInfo and isSupportedFitDevice.
     */
    const val GARMIN_VENDOR_ID = 0x091E
    /**
     * Request code shared by both picker methods; onActivityResult ignores results carrying any
     * other code, so it has to stay distinct from other request codes used by the same activity.
     */
    const val REQUEST_OPEN_TREE = 9911

    /**
     * Vendor ids that isSupportedFitDevice accepts outright, before any name or class check.
     */
    private val WAHOO_VENDOR_IDS = listOf(0x1915, 0x3067, 0x0FA7, 0x1932)
    /**
     * findNamedChild compares these ignoring case; the list order decides which root folder name
     * is tried first in findFirstFitFolder, findActivitiesFolder and findWriteFolder.
     */
    private val WAHOO_ROOT_FOLDER_NAMES = listOf("ELEMNT", "ELEMNT BOLT", "elemnt", "Wahoo", "wahoo", "ROAM", "roam")
    /**
     * Child folder names that findExportsFolder looks for, compared ignoring case.
     */
    private val WAHOO_EXPORTS_FOLDER_NAMES = listOf("exports", "Exports", "EXPORTS", "export", "Export")
    /**
     * Folder names findWriteFolder accepts inside a WAHOO_ROOT_FOLDER_NAMES folder or directly at
     * the tree root.
     */
    private val WAHOO_WRITE_FOLDER_NAMES = listOf("plans", "Plans", "PLANS")
    private val GARMIN_FOLDER_NAMES = listOf("Garmin", "GARMIN", "garmin")
    /**
     * In findFirstFitFolder the names are tried one by one in this order, stopping at the first
     * folder holding .fit files; findActivitiesFolder instead takes the first child directory
     * matching any of them.
     */
    private val ACTIVITY_FOLDER_NAMES = listOf(
        "Activities", "Activity", "ACTIVITY", "Record", "RECORD", "Records", "activities", "activity"
    )
    /**
     * Matched as plain substrings of the lowercased name string built in isSupportedFitDevice, so
     * a name containing "igpsport" already matches through "igps".
     */
    private val KNOWN_FIT_DEVICE_KEYWORDS = listOf(
        "garmin", "xplova", "wahoo", "bryton", "igps",
        "igpsport", "coros", "magene", "hammerhead", "stages", "lezyne"
    )
    /**
     * Searched anywhere in a volume's description, ignoring case, so a label such as "EDGE 530"
     * matches through "edge".
     */
    private val FIT_VOLUME_LABEL = Regex(
      "garmin|wahoo|elemnt|edge|fenix|forerunner|vivoactive|epix|instinct|bolt|roam",
      RegexOption.IGNORE_CASE
    )
    /**
     * The sd.?card part allows one optional character between "sd" and "card", so "SD card",
     * "SD-Card" and "sdcard" all match.
     */
    private val SD_CARD_VOLUME_LABEL = Regex("sd.?card|microsd|external sd", RegexOption.IGNORE_CASE)
    /**
     * List order is the preference in findWriteFolder's direct lookup: NewFiles before Workouts
     * before RemoteSW.
     */
    private val WRITE_FOLDER_NAMES = listOf("NewFiles", "Workouts", "RemoteSW")
  }

  /**
   * Set just before startActivityForResult and cleared by onActivityResult or when launching
   * fails; while it is non-null, any further picker call rejects with E_BUSY.
   */
  private var pickPromise: Promise? = null

  init {
    // Without this registration onActivityResult would never run and picker promises would stay
    // pending.
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = NAME

  /**
   * Sends eventName with params, which may be null, to JavaScript subscribers of the device event
   * emitter.
   */
  fun emitUsbEvent(eventName: String, params: WritableMap?) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, params)
  }

  // -------------------------------------------------------------------------
  // Garmin-specific methods
  // -------------------------------------------------------------------------

  @ReactMethod
  fun isGarminConnected(promise: Promise) {
    try {
      val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
      // Only a vendor id match counts here; isFitnessDeviceConnected applies the broader checks.
      val connected = usbManager.deviceList.values.any { it.vendorId == GARMIN_VENDOR_ID }
      promise.resolve(connected)
    } catch (error: Exception) {
      promise.reject("E_USB", error.message, error)
    }
  }

  @ReactMethod
  fun getGarminDevicesInfo(promise: Promise) {
    try {
      val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
      val devices = Arguments.createArray()

      // Each matching device becomes one map; null product and manufacturer names become empty
      // strings so the JavaScript side gets strings in those fields.
      usbManager.deviceList.values
          .filter { it.vendorId == GARMIN_VENDOR_ID }
          .forEach { device ->
            val item = Arguments.createMap()
            item.putInt("vendorId", device.vendorId)
            item.putInt("productId", device.productId)
            item.putString("deviceName", device.deviceName)
            item.putString("productName", device.productName ?: "")
            item.putString("manufacturerName", device.manufacturerName ?: "")
            devices.pushMap(item)
          }

      promise.resolve(devices)
    } catch (error: Exception) {
      promise.reject("E_USB", error.message, error)
    }
  }

  @ReactMethod
  fun getPersistedTreeUri(promise: Promise) {
    try {
      val resolver = reactContext.contentResolver
      // Returns the first persisted grant with read access in the resolver's order, or null when
      // there is none; any other grants are ignored.
      val persisted = resolver.persistedUriPermissions.firstOrNull { it.isReadPermission }
      promise.resolve(persisted?.uri?.toString())
    } catch (error: Exception) {
      promise.reject("E_PERM", error.message, error)
    }
  }

  @ReactMethod
  fun checkTreeAccessible(treeUriString: String, promise: Promise) {
    try {
      val treeUri = Uri.parse(treeUriString)
      // Any parse or lookup failure resolves false instead of rejecting, so callers get a plain
      // boolean.
      promise.resolve(isTreeAccessible(treeUri))
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun clearPersistedTreeUri(promise: Promise) {
    try {
      val resolver = reactContext.contentResolver
      // Releases every persisted grant the app holds, not only trees picked here; a failure on one
      // grant is swallowed so the rest are still released, and the promise resolves true either
      // way.
      for (permission in resolver.persistedUriPermissions) {
        try {
          resolver.releasePersistableUriPermission(
              permission.uri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
          )
        } catch (_: Exception) {
        }
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_PERM", error.message, error)
    }
  }

  @ReactMethod
  fun requestActivitiesAccess(promise: Promise) {
    // A picker has to be started from a foreground Activity, so there is nothing to launch without
    // one.
    val activity = currentActivity
    if (activity == null) {
      promise.reject("E_ACTIVITY", "No current activity")
      return
    }

    // Only one picker may be pending because results are matched by the shared request code and
    // stored in the single pickPromise field.
    if (pickPromise != null) {
      promise.reject("E_BUSY", "Another folder picker is already open")
      return
    }

    // Stored before launching so onActivityResult can find it; the catch clears it again so a
    // failed launch does not leave later calls stuck on E_BUSY.
    pickPromise = promise
    try {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        // The persistable flag lets onActivityResult call takePersistableUriPermission and keep
        // access after the app restarts.
        addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
      }
      activity.startActivityForResult(intent, REQUEST_OPEN_TREE)
    } catch (error: Exception) {
      pickPromise = null
      promise.reject("E_PICKER", error.message, error)
    }
  }

  /**
   * Picker that opens pre-targeted at a removable fitness/USB volume on API 29+,
   * otherwise the plain picker, optionally starting at the given document on API 26+.
   */
  @ReactMethod
  fun requestSmartActivitiesAccess(deviceId: String?, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("E_ACTIVITY", "No current activity")
      return
    }

    if (pickPromise != null) {
      promise.reject("E_BUSY", "Another folder picker is already open")
      return
    }

    // The intent is built before pickPromise is set, so a failure here rejects without holding the
    // busy slot.
    val intent = try {
      buildSmartTreeIntent(deviceId)
    } catch (error: Exception) {
      promise.reject("E_PICKER", error.message, error)
      return
    }

    pickPromise = promise
    try {
      activity.startActivityForResult(intent, REQUEST_OPEN_TREE)
    } catch (error: Exception) {
      pickPromise = null
      promise.reject("E_PICKER", error.message, error)
    }
  }

  /**
   * Falls back to an empty string, which neither FIT_VOLUME_LABEL nor SD_CARD_VOLUME_LABEL
   * matches.
   */
  private fun volumeLabel(volume: StorageVolume): String =
    volume.getDescription(reactContext) ?: ""

  private fun isFitnessRemovableVolumeMounted(): Boolean =
    findFitnessRemovableVolume() != null

  /**
   * Prefers a volume whose label matches FIT_VOLUME_LABEL, else the first mounted removable volume
   * not labelled as an SD card; with labels "EDGE" and "USB drive" it returns EDGE, and with only
   * "SD card" it returns null.
   */
  private fun findRemovableVolume(): StorageVolume? {
    findFitnessRemovableVolume()?.let { return it }
    return listMountedRemovableVolumes().firstOrNull { !isLikelySdCardVolume(it) }
  }

  /**
   * Returns the first mounted removable volume, in StorageManager order, whose description matches
   * FIT_VOLUME_LABEL.
   */
  private fun findFitnessRemovableVolume(): StorageVolume? =
    listMountedRemovableVolumes().firstOrNull { volume ->
      FIT_VOLUME_LABEL.containsMatchIn(volumeLabel(volume))
    }

  /**
   * True when any mounted removable volume's label lacks the SD-card pattern, so an unlabelled
   * drive counts as well.
   */
  private fun isGenericRemovableVolumeMounted(): Boolean =
    listMountedRemovableVolumes().any { volume -> !isLikelySdCardVolume(volume) }

  private fun isLikelySdCardVolume(volume: StorageVolume): Boolean =
    SD_CARD_VOLUME_LABEL.containsMatchIn(volumeLabel(volume))

  private fun listMountedRemovableVolumes(): List<StorageVolume> {
    // getStorageVolumes needs API 24, so earlier releases report nothing. Only volumes that are
    // removable, not primary and in MEDIA_MOUNTED state pass; a null state is compared as empty
    // and so excluded, and any failure yields an empty list.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return emptyList()
    return try {
      val sm = reactContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
      sm.storageVolumes.filter { v ->
        v.isRemovable && !v.isPrimary && (v.state ?: "") == Environment.MEDIA_MOUNTED
      }
    } catch (_: Throwable) {
      emptyList()
    }
  }

  private fun buildSmartTreeIntent(deviceId: String?): Intent {
    // createOpenDocumentTreeIntent exists from API 29 and opens the picker at that volume; any
    // failure there falls through to the generic picker below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        val removable = findRemovableVolume()
        if (removable != null) {
          // The same three grant flags as the plain picker, so onActivityResult can persist the
          // result either way.
          return removable.createOpenDocumentTreeIntent().apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
          }
        }
      } catch (_: Throwable) {
      }
    }

    // Reached below API 29, when no removable volume is found, or when building the volume intent
    // failed.
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
      addFlags(
          Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
      )
    }

    // EXTRA_INITIAL_URI is read by the picker from API 26. deviceId is used as a document id of
    // the external storage documents provider, and only on this fallback path, because a
    // volume-targeted intent has already returned above.
    if (!deviceId.isNullOrBlank() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        val docUri = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents", deviceId
        )
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, docUri)
      } catch (_: Throwable) {
      }
    }

    return intent
  }

  /**
   * Ignores other request codes and results that arrive with no pending promise.
   */
  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_OPEN_TREE) return

    val promise = pickPromise ?: return
    // Cleared before settling so a new picker can start even if persisting the grant fails below.
    pickPromise = null

    // A cancelled picker resolves null rather than rejecting, so JavaScript can tell cancel (null)
    // from failure (rejection).
    if (resultCode != Activity.RESULT_OK || data == null) {
      promise.resolve(null)
      return
    }

    val treeUri = data.data ?: run {
      promise.resolve(null)
      return
    }

    try {
      // Takes read and write together; because the request carried the persistable flag, the grant
      // survives restarts and later shows up in getPersistedTreeUri.
      val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      reactContext.contentResolver.takePersistableUriPermission(treeUri, flags)

      val result = Arguments.createMap()
      result.putString("treeUri", treeUri.toString())
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("E_PERSIST", error.message, error)
    }
  }

  /**
   * Nothing to handle for new intents; the override exists to satisfy ActivityEventListener.
   */
  override fun onNewIntent(intent: Intent?) = Unit

  @ReactMethod
  fun listFitFiles(treeUriString: String, promise: Promise) {
    try {
      val treeUri = Uri.parse(treeUriString)
      // Probing the tree first lets a revoked grant or a dropped USB link fail fast as E_STALE
      // before the longer folder walk.
      if (!isTreeAccessible(treeUri)) {
        promise.reject("E_STALE", "I/O error: device storage is no longer accessible — USB connection may be broken or device was reconnected.")
        return
      }

      val root = DocumentFile.fromTreeUri(reactContext, treeUri)
      if (root == null || !root.isDirectory) {
        promise.reject("E_TREE", "Invalid tree URI or not a directory")
        return
      }

      // The folder and its files come back together. With no result, the reply names the tree root
      // and carries an empty files array instead of rejecting.
      var activities = findFirstFitFolder(root)
      val activitiesFolder = activities?.folder
      val activitiesFiles = activities?.files ?: emptyList()
      val effectiveFolderName = activitiesFolder?.name ?: root.name ?: ""
      val effectiveFolderUri = activitiesFolder?.uri?.toString() ?: treeUriString

      val files = Arguments.createArray()
      // Newest first by lastModified; size and lastModified go out as doubles because the bridge
      // map offers no long type.
      activitiesFiles.sortedWith(compareByDescending<DocumentFile> { it.lastModified() }).forEach { file ->
        val item = Arguments.createMap()
        item.putString("name", file.name ?: "")
        item.putString("uri", file.uri.toString())
        item.putDouble("size", file.length().toDouble())
        item.putDouble("lastModified", file.lastModified().toDouble())
        // A null MIME type falls back to application/octet-stream.
        item.putString("mimeType", file.type ?: "application/octet-stream")
        files.pushMap(item)
      }

      val result = Arguments.createMap()
      result.putString("folderName", effectiveFolderName)
      result.putString("folderUri", effectiveFolderUri)
      result.putArray("files", files)
      promise.resolve(result)
    } catch (error: Exception) {
      val errorMsg = error.message ?: ""
      // Messages containing "I/O", "EIO", "transport" or "broken pipe", in any case, are reported
      // as E_STALE with a reconnect hint; every other error passes through as E_LIST with its raw
      // message.
      val isIoError = listOf("I/O", "EIO", "transport", "broken pipe").any { errorMsg.contains(it, ignoreCase = true) }
      if (isIoError) {
        promise.reject("E_STALE", "I/O error: USB connection interrupted during folder scan. Please check the cable and try again.")
      } else {
        promise.reject("E_LIST", errorMsg, error)
      }
    }
  }

  @ReactMethod
  fun copyFitFileToCache(documentUri: String, fileName: String, promise: Promise) {
    try {
      // Copies go to a garmin subfolder of the app cache, which cleanCache empties; if the folder
      // cannot be made, the FileOutputStream in the retry loop fails and that attempt counts as
      // failed.
      val cacheDir = File(reactContext.cacheDir, "garmin")
      if (!cacheDir.exists()) {
        cacheDir.mkdirs()
      }

      // Slashes and backslashes become underscores so the name holds no path separators, e.g.
      // "a/b.fit" becomes "a_b.fit"; an empty name becomes a timestamped .fit name.
      val safeName = fileName.replace('/', '_').replace('\\', '_')
        .ifEmpty { "garmin_${System.currentTimeMillis()}.fit" }
      val targetFile = File(cacheDir, safeName)
      val sourceUri = Uri.parse(documentUri)
      val maxAttempts = 3
      var lastError: Throwable? = null

      // Up to three attempts. After a failure the partial file is deleted and the thread sleeps
      // 700 ms, then 1400 ms, before the second and third tries, with no sleep after the last. An
      // interrupt during a sleep ends the retries early.
      for (attempt in 0 until maxAttempts) {
        try {
          // Starting from a deleted target keeps leftovers from an earlier copy or a failed
          // attempt out of the new file.
          if (targetFile.exists()) targetFile.delete()

          // A null input stream is turned into an exception so it takes the retry path like any
          // other failure.
          reactContext.contentResolver.openInputStream(sourceUri)?.use { input ->
            FileOutputStream(targetFile).use { output ->
              val buffer = ByteArray(8192)
              while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                output.write(buffer, 0, read)
              }
              output.flush()
            }
          } ?: throw IllegalStateException(
              "I/O error: cannot open input stream — device may be disconnected"
          )

          // A zero-length result counts as a failed transfer, so an empty source file also ends in
          // E_COPY after all attempts.
          if (targetFile.length() == 0L) {
            throw IllegalStateException(
                "I/O error: transfer produced an empty file — USB connection may be broken"
            )
          }

          val result = Arguments.createMap()
          result.putString("path", targetFile.absolutePath)
          result.putString("uri", Uri.fromFile(targetFile).toString())
          result.putString("name", safeName)
          result.putDouble("size", targetFile.length().toDouble())
          promise.resolve(result)
          return
        } catch (error: Throwable) {
          lastError = error
          if (targetFile.exists()) targetFile.delete()
          if (attempt < maxAttempts - 1) {
            try {
              Thread.sleep(700L * (attempt + 1))
            } catch (_: InterruptedException) {
              break
            }
          }
        }
      }

      // Rejects with the last attempt's message; the fallback text applies only when that error
      // has no message.
      val msg = lastError?.message ?: "I/O error: file copy failed after $maxAttempts attempts"
      promise.reject("E_COPY", msg, lastError)
    } catch (error: Exception) {
      promise.reject("E_COPY", error.message, error)
    }
  }

  @ReactMethod
  fun cleanCache(promise: Promise) {
    try {
      val cacheDir = File(reactContext.cacheDir, "garmin")
      if (cacheDir.exists()) {
        // Deletes the direct entries of the cache folder; the boolean from each delete is ignored,
        // and the promise resolves true regardless.
        cacheDir.listFiles()?.forEach { file -> file.delete() }
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_CACHE", error.message, error)
    }
  }

  @ReactMethod
  fun getStorageVolumesInfo(promise: Promise) {
    try {
      val volumes = Arguments.createArray()
      // Below API 24 the array is empty; otherwise every volume is reported, including primary and
      // unmounted ones, unlike listMountedRemovableVolumes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val sm = reactContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        for (volume in sm.storageVolumes) {
          val item = Arguments.createMap()
          item.putString("uuid", volume.uuid ?: "")
          item.putString("description", volume.getDescription(reactContext) ?: "")
          item.putBoolean("isRemovable", volume.isRemovable)
          item.putBoolean("isPrimary", volume.isPrimary)
          item.putBoolean("isEmulated", volume.isEmulated)
          item.putString("state", volume.state ?: "")
          volumes.pushMap(item)
        }
      }
      promise.resolve(volumes)
    } catch (error: Exception) {
      promise.reject("E_VOLUMES", error.message, error)
    }
  }

  @ReactMethod
  fun probeStorageLayout(treeUriString: String, promise: Promise) {
    try {
      val treeUri = Uri.parse(treeUriString)
      val root = DocumentFile.fromTreeUri(reactContext, treeUri)
      if (root == null || !root.isDirectory) {
        promise.reject("E_TREE", "Invalid tree URI or not a directory")
        return
      }

      // Three separate searches over the same tree; a folder's uri and name keys are left out of
      // the result map when its search finds nothing.
      val garminFolder = findGarminRoot(root)
      val activitiesFolder = findActivitiesFolder(root)
      val writeFolder = findWriteFolder(root)
      // canWrite is false both when no write folder exists and when the found folder is not
      // writable.
      val canWrite = writeFolder?.canWrite() == true

      val result = Arguments.createMap()
      result.putString("treeUri", treeUriString)
      result.putString("rootFolderName", root.name ?: "")

      garminFolder?.let {
        result.putString("garminFolderUri", it.uri.toString())
        result.putString("garminFolderName", it.name ?: "")
      }

      activitiesFolder?.let {
        result.putString("activitiesFolderUri", it.uri.toString())
        result.putString("activitiesFolderName", it.name ?: "")
      }

      writeFolder?.let {
        result.putString("writeFolderUri", it.uri.toString())
        result.putString("writeFolderName", it.name ?: "")
      }

      result.putBoolean("canWrite", canWrite)
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("E_PROBE", error.message, error)
    }
  }

  /**
   * Check if the SAF tree URI can list its top-level contents.
   * Returns true if accessible, false if stale/revoked.
   */
  private fun isTreeAccessible(treeUri: Uri): Boolean {
    // Asks only for document ids of the root's children; any non-null cursor, even an empty one,
    // means accessible, and use closes it at once.
    return try {
      val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
      val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootDocId)
      reactContext.contentResolver.query(
          childrenUri,
          arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
          null, null, null
      )?.use { true } ?: false
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Safely list children of a [DocumentFile] directory.
   * Retries once after a short pause; any failure, or an interrupted pause,
   * yields an empty list.
   */
  private fun listChildrenSafe(dir: DocumentFile): List<DocumentFile> {
    // Two tries with a 350 ms pause between them; the return inside repeat leaves the function, so
    // success on either try returns straight away.
    repeat(2) { attempts ->
      try {
        return dir.listFiles().toList()
      } catch (_: Throwable) {
        if (attempts == 0) {
          try { Thread.sleep(350) } catch (_: InterruptedException) { return emptyList() }
        }
      }
    }
    return emptyList()
  }

  /**
   * Breadth-first walk collecting every .fit file (extension compared ignoring case) in
   * directories up to maxDepth levels below root, listing at most 60 directories in total. With
   * maxDepth 2, root (0), its subfolders (1) and theirs (2) are listed, but depth-2 folders queue
   * no children.
   */
  private fun collectFitFiles(root: DocumentFile, maxDepth: Int): List<DocumentFile> {
    val files = mutableListOf<DocumentFile>()
    val queue = ArrayDeque<Pair<DocumentFile, Int>>()
    queue.add(root to 0)
    var scanned = 0

    while (queue.isNotEmpty() && scanned < 60) {
      val (dir, depth) = queue.removeFirst()
      scanned++
      val children = listChildrenSafe(dir)

      children
        .filter { it.isFile && (it.name ?: "").endsWith(".fit", ignoreCase = true) }
        .also { files.addAll(it) }

      if (depth < maxDepth) {
        children
          .filter { it.isDirectory }
          .forEach { queue.add(it to depth + 1) }
      }
    }

    return files
  }

  /**
   * Returns the first child directory, in listing order, whose name equals any entry of names
   * ignoring case; file children and a failed listing give null.
   */
  private fun findNamedChild(parent: DocumentFile, names: List<String>): DocumentFile? =
    listChildrenSafe(parent).firstOrNull { child ->
      child.isDirectory && names.any { it.equals(child.name ?: "", ignoreCase = true) }
    }

  /**
   * folder is the directory reported to callers; files can come from its subfolders when gathered
   * by collectFitFiles, but are only its direct children when found by the fallback scan.
   */
  private data class FitFolderResult(val folder: DocumentFile, val files: List<DocumentFile>)

  /**
   * Looks for FIT files under an Exports folder tree.
   */
  private fun scanExportsForFits(root: DocumentFile): FitFolderResult? {
    /**
     * Null when no exports folder is found or when none of its first four levels below it holds a
     * .fit file.
     */
    val exports = findExportsFolder(root) ?: return null
    val fits = collectFitFiles(exports, 4)
    return if (fits.isNotEmpty()) FitFolderResult(exports, fits) else null
  }

  // Holds the best FIT folder and the files collected during the search so we don't
  // have to re-scan it in the caller.
  private fun findFirstFitFolder(root: DocumentFile): FitFolderResult? {
    // An exports folder anywhere in the first levels of the tree beats every vendor-specific
    // folder.
    val byPreferredExports = scanExportsForFits(root)
    if (byPreferredExports != null) return byPreferredExports

    // 0. Wahoo ELEMNT/ROAM: exports first, then activity folders, then the Wahoo folder itself.
    for (wahooRoot in WAHOO_ROOT_FOLDER_NAMES) {
      // Each root name gets its exports, then its activity folders two levels deep, then the whole
      // folder two levels deep, before the next root name is tried.
      val wahooFolder = findNamedChild(root, listOf(wahooRoot)) ?: continue
      scanExportsForFits(wahooFolder)?.let { return it }
      for (folderName in ACTIVITY_FOLDER_NAMES) {
        val activitiesFolder = findNamedChild(wahooFolder, listOf(folderName)) ?: continue
        val files = collectFitFiles(activitiesFolder, 2)
        if (files.isNotEmpty()) return FitFolderResult(activitiesFolder, files)
      }
      val deepFits = collectFitFiles(wahooFolder, 2)
      if (deepFits.isNotEmpty()) return FitFolderResult(wahooFolder, deepFits)
    }

    // 1. Activity folders under the Garmin root or directly at the tree root.
    val searchRoots = listOfNotNull(findGarminRoot(root), root).distinctBy { it.uri }

    // The findGarminRoot result, when there is one, is searched before the tree root itself;
    // distinctBy on uri keeps one folder from being scanned twice.
    for (searchRoot in searchRoots) {
      for (folderName in ACTIVITY_FOLDER_NAMES) {
        val activitiesFolder = findNamedChild(searchRoot, listOf(folderName))
        if (activitiesFolder != null) {
          val files = collectFitFiles(activitiesFolder, 2)
          if (files.isNotEmpty()) return FitFolderResult(activitiesFolder, files)
        }
      }
    }

    // 2. Breadth-first scan capped at depth 3 — finds any .fit folder on the device
    //    regardless of whether the path follows any known naming convention.
    val queue = ArrayDeque<Pair<DocumentFile, Int>>()
    queue.add(root to 0)
    var scanned = 0

    // Stops at the first directory whose own children include a .fit file and returns only those
    // direct files; at most 80 directories are listed, and folders three levels down are listed
    // but not expanded.
    while (queue.isNotEmpty() && scanned < 80) {
      val (dir, depth) = queue.removeFirst()
      scanned++
      val children = listChildrenSafe(dir)

      val fitsHere = children.filter { it.isFile && (it.name ?: "").endsWith(".fit", ignoreCase = true) }
      if (fitsHere.isNotEmpty()) {
        return FitFolderResult(dir, fitsHere)
      }

      if (depth < 3) {
        children.filter { it.isDirectory }.forEach { queue.add(it to depth + 1) }
      }
    }
    return null
  }

  /**
   * Picks one folder for probeStorageLayout from cheap name lookups first, and runs the full
   * findFirstFitFolder search only when none of them finds anything.
   */
  private fun findActivitiesFolder(root: DocumentFile): DocumentFile? {
    findExportsFolder(root)?.let { return it }

    for (wahooRoot in WAHOO_ROOT_FOLDER_NAMES) {
      val wahooFolder = findNamedChild(root, listOf(wahooRoot)) ?: continue
      findExportsFolder(wahooFolder)?.let { return it }
      findNamedChild(wahooFolder, ACTIVITY_FOLDER_NAMES)?.let { return it }
    }

    // Uses the tree root when findGarminRoot returns null.
    val garminRoot = findGarminRoot(root) ?: root
    findNamedChild(garminRoot, ACTIVITY_FOLDER_NAMES)?.let { return it }

    return findFirstFitFolder(root)?.folder
  }

  /**
   * Checks root's own children first, then walks breadth-first over at most 35 directories,
   * looking for an exports-named child in each; directories deeper than 3 levels are dequeued but
   * skipped.
   */
  private fun findExportsFolder(root: DocumentFile): DocumentFile? {
    findNamedChild(root, WAHOO_EXPORTS_FOLDER_NAMES)?.let { return it }

    val queue = ArrayDeque<Pair<DocumentFile, Int>>()
    queue.add(root to 0)
    var scanned = 0

    while (queue.isNotEmpty() && scanned < 35) {
      val (dir, depth) = queue.removeFirst()
      scanned++
      if (depth > 3) continue

      findNamedChild(dir, WAHOO_EXPORTS_FOLDER_NAMES)?.let { return it }

      listChildrenSafe(dir)
        .filter { it.isDirectory }
        .forEach { queue.add(it to depth + 1) }
    }

    return null
  }

  private fun findWriteFolder(root: DocumentFile): DocumentFile? {
    // Search order: plans folders under each WAHOO root name, plans at the tree root, direct
    // WRITE_FOLDER_NAMES children of the findGarminRoot result, then the deeper scan.
    for (wahooRoot in WAHOO_ROOT_FOLDER_NAMES) {
      val wahooFolder = findNamedChild(root, listOf(wahooRoot)) ?: continue
      findNamedChild(wahooFolder, WAHOO_WRITE_FOLDER_NAMES)?.let { return it }
    }

    findNamedChild(root, WAHOO_WRITE_FOLDER_NAMES)?.let { return it }

    val garminRoot = findGarminRoot(root) ?: root
    for (writeName in WRITE_FOLDER_NAMES) {
      findNamedChild(garminRoot, listOf(writeName))?.let { return it }
    }

    val queue = ArrayDeque<Pair<DocumentFile, Int>>()
    queue.add(garminRoot to 0)
    var scanned = 0
    var workouts: DocumentFile? = null
    var rsw: DocumentFile? = null

    // Returns at once on a NewFiles folder but only remembers the first Workouts and RemoteSW, so
    // a NewFiles found anywhere in reach wins over a shallower Workouts; at most 40 directories
    // are listed, and those deeper than 3 levels are dequeued but skipped.
    while (queue.isNotEmpty() && scanned < 40) {
      val (dir, depth) = queue.removeFirst()
      scanned++
      if (depth > 3) continue

      for (child in listChildrenSafe(dir)) {
        if (!child.isDirectory) continue
        val name = child.name ?: ""
        if (name.equals("NewFiles", ignoreCase = true)) return child
        if (name.equals("Workouts", ignoreCase = true) && workouts == null) workouts = child
        if (name.equals("RemoteSW", ignoreCase = true) && rsw == null) rsw = child
        queue.add(child to depth + 1)
      }
    }

    // Workouts is preferred over RemoteSW when no NewFiles was found.
    return workouts ?: rsw
  }

  /**
   * Same pattern as findExportsFolder: direct children first, then a breadth-first walk capped at
   * 40 directories and depth 3.
   */
  private fun findGarminRoot(root: DocumentFile): DocumentFile? {
    findNamedChild(root, GARMIN_FOLDER_NAMES)?.let { return it }

    val queue = ArrayDeque<Pair<DocumentFile, Int>>()
    queue.add(root to 0)
    var scanned = 0

    while (queue.isNotEmpty() && scanned < 40) {
      val (dir, depth) = queue.removeFirst()
      scanned++
      if (depth > 3) continue

      findNamedChild(dir, GARMIN_FOLDER_NAMES)?.let { return it }

      listChildrenSafe(dir)
        .filter { it.isDirectory }
        .forEach { queue.add(it to depth + 1) }
    }

    return null
  }

  // -------------------------------------------------------------------------
  // Write: push a .fit workout file to the device
  // -------------------------------------------------------------------------

  @ReactMethod
  fun writeFitFileToDevice(
      treeUriString: String,
      fileName: String,
      base64Data: String,
      promise: Promise
  ) {
    try {
      // Malformed Base64 throws IllegalArgumentException, which the catch reports as E_WRITE; an
      // empty payload is rejected before the device is touched.
      val bytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT)
      if (bytes.isEmpty()) {
        promise.reject("E_WRITE", "Empty workout data")
        return
      }

      val treeUri = Uri.parse(treeUriString)
      val root = DocumentFile.fromTreeUri(reactContext, treeUri)
      if (root == null || !root.isDirectory) {
        promise.reject("E_TREE", "Invalid tree URI or not a directory")
        return
      }

      // The target follows findWriteFolder's order, so storage without a NewFiles, Workouts,
      // RemoteSW or plans folder in reach cannot receive the file.
      val writeFolder = findWriteFolder(root)
      if (writeFolder == null) {
        promise.reject("E_WRITE_DIR", "No writable folder (NewFiles/Workouts) on device")
        return
      }

      if (!writeFolder.canWrite()) {
        promise.reject("E_WRITE_PERM", "Write permission not granted for device storage")
        return
      }

      // Separators are replaced and .fit is appended when missing, e.g. "ride/1" becomes
      // "ride_1.fit", while "A.FIT" is kept as it is.
      val safeName = fileName.replace('/', '_').replace('\\', '_').let {
        if (it.endsWith(".fit", ignoreCase = true)) it else "$it.fit"
      }

      // Overwrite if it already exists
      writeFolder.findFile(safeName)?.delete()

      // The same-named file was deleted just before, so the new file replaces it rather than
      // sitting beside it; a null result rejects without throwing.
      val newFile = writeFolder.createFile("application/octet-stream", safeName)
        ?: run {
          promise.reject("E_WRITE", "Could not create file on device")
          return
        }

      // A null output stream throws, and the outer catch turns that into E_WRITE; the whole byte
      // array is written in one call and use closes the stream.
      reactContext.contentResolver.openOutputStream(newFile.uri)?.use { stream ->
        stream.write(bytes)
      } ?: throw IllegalStateException("Cannot open output stream for ${newFile.uri}")

      val result = Arguments.createMap()
      result.putString("fileName", safeName)
      result.putString("documentUri", newFile.uri.toString())
      result.putString("writeFolderUri", writeFolder.uri.toString())
      result.putString("writeFolderName", writeFolder.name ?: "")
      // size reports the decoded byte count, not a size read back from the device.
      result.putDouble("size", bytes.size.toDouble())
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("E_WRITE", error.message, error)
    }
  }

  // -------------------------------------------------------------------------
  // Generic USB methods (work for any FIT-compatible device)
  // -------------------------------------------------------------------------

  @ReactMethod
  fun isFitnessDeviceConnected(promise: Promise) {
    try {
      val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
      // Three signals are ORed: any USB device passing isSupportedFitDevice, a mounted removable
      // volume with a fitness label, or any mounted removable volume not labelled as an SD card.
      val usbConnected = usbManager.deviceList.values.any { isSupportedFitDevice(it) }
      val fitnessVolumeConnected = isFitnessRemovableVolumeMounted()
      val genericRemovableConnected = isGenericRemovableVolumeMounted()
      promise.resolve(usbConnected || fitnessVolumeConnected || genericRemovableConnected)
    } catch (error: Exception) {
      promise.reject("E_USB", error.message, error)
    }
  }

  /**
   * Recognize fitness devices by VID, device/product/manufacturer name keywords,
   * or USB device/interface classes (mass storage, still image).
   */
  private fun isSupportedFitDevice(device: android.hardware.usb.UsbDevice): Boolean {
    // Checks run cheapest first: vendor ids, then name keywords, then USB classes.
    if (device.vendorId == GARMIN_VENDOR_ID) return true
    if (WAHOO_VENDOR_IDS.contains(device.vendorId)) return true

    // Null names are dropped, the rest joined with spaces and lowercased with Locale.US so keyword
    // matching does not depend on the device locale.
    val productInfo = listOfNotNull(device.deviceName, device.productName, device.manufacturerName)
      .joinToString(" ")
      .lowercase(Locale.US)
    if (KNOWN_FIT_DEVICE_KEYWORDS.any { productInfo.contains(it) }) return true

    // The mass storage or still image class on the device itself or on any interface qualifies, so
    // plain USB storage devices count too.
    return collectUsbClasses(device).any { it == UsbConstants.USB_CLASS_MASS_STORAGE || it == UsbConstants.USB_CLASS_STILL_IMAGE }
  }

  /**
   * The device-level class comes first, then one entry per interface, so a device with two
   * interfaces yields three values.
   */
  private fun collectUsbClasses(device: android.hardware.usb.UsbDevice): List<Int> {
    val classes = mutableListOf(device.deviceClass)
    for (i in 0 until device.interfaceCount) {
      classes.add(device.getInterface(i).interfaceClass)
    }
    return classes
  }

}
