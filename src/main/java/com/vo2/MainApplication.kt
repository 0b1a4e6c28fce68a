/*
 * Configures the React Native host and decides which JavaScript bundle runs: a downloaded bundle
 * under filesDir/ota when one exists, otherwise the host's default. Both onCreate and
 * getJSBundleFile first call restoreOtaBackup and then clearStaleOta. restoreOtaBackup rolls the
 * ota directory back to ota-backup when the current activation was never committed. clearStaleOta
 * deletes the ota directory when its recorded baseline does not match this native version.
 * onCreate then writes the native version marker before loading native libraries.
 */
package com.vo2

import addons.AddonsPackage
import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import com.vo2.devicesync.DeviceSyncPackage
import com.vo2.garmin.GarminPackage
import extras.ExtrasPackage
import ota.BundledAssets
import ota.OtaBundleCheck
import plugins.PluginsPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
                add(GarminPackage())
                add(ExtrasPackage())
                add(AddonsPackage())
                add(PluginsPackage())
                add(DeviceSyncPackage())
            }

        override fun getJSBundleFile(): String? {
          // The recovery runs again here so the bundle check below sees any rollback or cleanup
          // first.
          restoreOtaBackup()
          clearStaleOta()
          val otaBundle = java.io.File(filesDir, "ota/index.android.bundle")
          if (otaBundle.exists()) return otaBundle.absolutePath
          return super.getJSBundleFile()
        }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isHermesEnabled: Boolean = true

        override val isNewArchEnabled: Boolean = false
      }

  private fun clearStaleOta() {
    val otaDir = java.io.File(filesDir, "ota")
    val bundleFile = java.io.File(otaDir, "index.android.bundle")

    if (!bundleFile.exists()) return

    // A bundle that OtaBundleCheck accepts for this native version is kept without consulting the
    // baseline.
    if (OtaBundleCheck.isAccepted(filesDir, "3.14.76")) return

    val baselineFile = java.io.File(otaDir, ".native_baseline")
    if (!baselineFile.exists()) return

    val serverNormalized = normalizeVersion("3.14.76")
    // A missing or empty baseline file leaves the bundle in place.
    val baseline = baselineFile.readText().trim().ifEmpty { null } ?: return

    // Only major.minor is compared: "3.14.76" normalizes to "3.14", so a baseline of 3.14 keeps
    // the bundle and 3.13 wipes the whole ota directory.
    if (baseline != serverNormalized) {
      otaDir.deleteRecursively()
    }
  }

  private fun restoreOtaBackup() {
    try {
      val otaDir = java.io.File(filesDir, "ota")
      val backupDir = java.io.File(filesDir, "ota-backup")
      val stagingDir = java.io.File(filesDir, "ota-staging")
      val bundle = java.io.File(otaDir, "index.android.bundle")
      val backupBundle = java.io.File(backupDir, "index.android.bundle")
      val committedMarker = java.io.File(otaDir, ".activation_committed")

      // Restore backup ONLY if bundle is missing OR was never committed.
      // Never restore across a committed activation.
      val needsRestore = backupBundle.exists() && (!bundle.exists() || !committedMarker.exists())

      if (needsRestore) {
        // The current ota directory is removed so the backup can take its place. If the rename
        // fails, the backup is copied over and deleted only once the copied bundle is present.
        otaDir.deleteRecursively()
        if (!backupDir.renameTo(otaDir)) {
          backupDir.copyRecursively(otaDir, true)
          if (bundle.exists()) backupDir.deleteRecursively()
        }
      }

      // A committed bundle no longer needs its backup.
      if (bundle.exists() && committedMarker.exists()) {
        backupDir.deleteRecursively()
      }

      // Any leftover staging directory is discarded on every call, even when nothing was restored.
      stagingDir.deleteRecursively()
    } catch (_: Exception) { /* best effort */ }
  }

  /**
   * Keeps the first two dot-separated parts, e.g. "3.14.76" gives "3.14"; a string without dots is
   * returned whole.
   */
  private fun normalizeVersion(version: String): String {
    val parts = version.split(".")
    return if (parts.size >= 2) "${parts[0]}.${parts[1]}" else if (parts.size == 1) parts[0] else version
  }

  private fun writeNativeVersion() {
    val otaDir = java.io.File(filesDir, "ota")
    otaDir.mkdirs()
    java.io.File(otaDir, ".native_version").writeText("3.14.76")
  }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  /**
   * Recovery and cleanup run before the version marker is written, and all of this happens before
   * SoLoader.init.
   */
  override fun onCreate() {
    super.onCreate()
    BundledAssets.load(assets)
    restoreOtaBackup()
    clearStaleOta()
    writeNativeVersion()
    SoLoader.init(this, false)
  }
}
