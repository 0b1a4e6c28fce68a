package ota

import java.io.File

/** Decides whether the downloaded (OTA) JavaScript bundle in filesDir/ota may be kept as it is. */
object OtaBundleCheck {
  /**
   * An OTA bundle is accepted once its activation was committed (ota/.activation_committed) under
   * this same native version (ota/.native_version, written at each start).
   */
  @JvmStatic
  fun isAccepted(filesDir: File, nativeVersion: String): Boolean {
    val otaDir = File(filesDir, "ota")
    val version = File(otaDir, ".native_version")
    return File(otaDir, ".activation_committed").exists() &&
        version.exists() &&
        version.readText().trim() == nativeVersion
  }
}
