package ota

import android.content.res.AssetManager
import java.io.IOException

/** The JavaScript bundle packaged in the APK, the fallback when no OTA bundle is kept. */
object BundledAssets {
  /** Whether the APK holds assets/index.android.bundle; read once at start. */
  @Volatile
  var bundled = false
    private set

  @JvmStatic
  fun load(assets: AssetManager) {
    bundled =
        try {
          assets.list("")?.contains("index.android.bundle") == true
        } catch (_: IOException) {
          false
        }
  }
}
