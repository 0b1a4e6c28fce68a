/*
 * Builds and caches a capture capability profile for the current device: whether PixelCopy is
 * usable, the capture mode, a capture size from display metrics, a memory budget from the activity
 * manager, and a list of device quirks. getCaptureConfig puts the profile together from private
 * helpers, stores it, and reports it to telemetry only when it was just built. Boolean capability
 * checks are memoized in flagCache under string keys, so the mode and budget helpers reuse the
 * first answer. reset clears both caches, so the next getCaptureConfig call recomputes everything.
 */
package app.capture

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Size
import kotlin.math.max
import kotlin.math.min

class CaptureConfigResolver(
    context: Context,
    private val telemetry: CaptureReporter
) {

    /**
     * The application context serves resources and system services, so the resolver does not keep
     * hold of whichever context was passed in.
     */
    private val appContext = context.applicationContext
    /**
     * getCaptureConfig sets this on its first call and reset clears it; while it is set, the
     * profile is returned without reading any device API again.
     */
    private var cachedConfig: CaptureCapabilityProfile? = null
    /**
     * Values are cast back to Boolean on every read, so each key here must only ever hold a
     * Boolean.
     */
    private val flagCache = mutableMapOf<String, Any?>()

    fun getCaptureConfig(): CaptureCapabilityProfile {
        // Later calls return the same instance, so changes to the display or memory after the
        // first call are ignored until reset.
        cachedConfig?.let { return it }

        buildDeviceInfo()
        val config = CaptureCapabilityProfile(
            canUsePixelCopy = usesPixelCopy(),
            hasSurfaceControl = hasSurfaceControl(),
            hasHardwareAcceleration = hasHardwareAcceleration(),
            resolution = resolveCaptureSize(),
            mode = selectCaptureMode(),
            workarounds = collectWorkarounds(),
            memoryBudget = buildMemoryBudget()
        )

        cachedConfig = config
        // Only freshly built profiles reach telemetry; cached returns are not reported again.
        telemetry.recordSource(config)
        return config
    }

    /**
     * Picks a size tier from the larger display side, then caps it at twice that side. A 1080x2400
     * screen gives tier 4096 and min(4096, 4800) = 4096; a 1000-pixel side gives min(1024, 2000) =
     * 1024. Any exception while reading display metrics yields 4096.
     */
    private fun maxDimension(): Int = try {
        val dm = appContext.resources.displayMetrics
        val largest = max(dm.widthPixels, dm.heightPixels)
        val tier = when {
            largest >= 3000 -> 8192
            largest >= 2000 -> 4096
            largest >= 1500 -> 2048
            else -> 1024
        }
        minOf(tier, largest * 2)
    } catch (e: Exception) {
        4096
    }

    /**
     * Each display axis is doubled and capped at maxDimension on its own, so the result need not
     * keep the screen's aspect ratio: 1080x2400 becomes 2160x4096. Any exception yields 4096x4096.
     */
    private fun resolveCaptureSize(): Size = try {
        val dm = appContext.resources.displayMetrics
        val max = maxDimension()
        Size(
            minOf(max, dm.widthPixels * 2),
            minOf(max, dm.heightPixels * 2)
        )
    } catch (e: Exception) {
        Size(4096, 4096)
    }

    private fun hasHardwareAcceleration(): Boolean = flagCache.getOrPut("hardware_acceleration") {
        try {
            val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // reqGlEsVersion holds the OpenGL ES major version in its upper 16 bits, so this tests
            // for OpenGL ES 2.0 or later. If the value can't be read, the device counts as having
            // no acceleration.
            am.deviceConfigurationInfo.reqGlEsVersion >= 0x20000
        } catch (e: Exception) {
            false
        }
    } as Boolean

    /**
     * Requires API 26 (O) and is off for the device families in needsPixelCopyFallback;
     * isPixelCopyBlocked returns false, so it never changes the result.
     */
    private fun usesPixelCopy(): Boolean = flagCache.getOrPut("pixelcopy") {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !needsPixelCopyFallback() &&
                !isPixelCopyBlocked()
    } as Boolean

    private fun hasSurfaceControl(): Boolean = flagCache.getOrPut("surfacecontrol") {
        // SurfaceControl capture is never enabled.
        false
    } as Boolean

    /**
     * PixelCopy wins when it is usable; hasSurfaceControl is false, so every other device ends in
     * LEGACY_DRAW.
     */
    private fun selectCaptureMode(): CaptureMode = when {
        usesPixelCopy() -> CaptureMode.PIXEL_COPY
        hasSurfaceControl() -> CaptureMode.SURFACE_CONTROL_EXPERIMENTAL
        else -> CaptureMode.LEGACY_DRAW
    }

    private fun buildMemoryBudget(): MemoryBudget {
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val heapMb = am.memoryClass
        val isLow = am.isLowRamDevice
        // The mask-pixel limit is 25 with PixelCopy, 35 with GL acceleration and 60 otherwise.
        // Pool size is a quarter of the heap class, capped at 50: a 128 MB heap gives 32, and a
        // 256 MB heap gives 64, capped to 50.
        return MemoryBudget(
            maxMaskPixels = if (usesPixelCopy()) 25L else if (hasHardwareAcceleration()) 35L else 60L,
            bitmapPoolSize = min(heapMb / 4, 50),
            memoryPressureThreshold = if (hasHardwareAcceleration()) 25f else 45f,
            allowBackgroundProcessing = !isLow,
            backpressureThreshold = when {
                // Low RAM is checked first, so a low-RAM device with a large heap still gets 10.
                isLow -> 10f
                heapMb < 128 -> 12f
                heapMb < 256 -> 15f
                else -> 20f
            }
        )
    }

    private fun buildDeviceInfo(): DeviceInfo {
        val dm = appContext.resources.displayMetrics
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            apiLevel = Build.VERSION.SDK_INT,
            totalMemoryMB = mem.totalMem / (1024 * 1024),
            screenDensity = dm.density,
            screenSize = Size(dm.widthPixels, dm.heightPixels)
        )
    }

    /**
     * At most one manufacturer branch of the first when can match; the checks after it are
     * independent and add to the list. For example, a Samsung model named "galaxy…" on API 28 gets
     * SAMSUNG_HARDWARE_LAYER_ISSUE, SAMSUNG_PIXELCOPY_DELAY and SURFACE_VIEW_CAPTURE_FAILURE, plus
     * any memory or chipset quirks.
     */
    private fun collectWorkarounds(): MutableList<CaptureQuirk> = buildList {
        when {
            isSamsung() -> {
                if (isAndroidOToP()) {
                    add(CaptureQuirk.SAMSUNG_HARDWARE_LAYER_ISSUE)
                }
                if (Build.MODEL.lowercase().startsWith("galaxy")) {
                    add(CaptureQuirk.SAMSUNG_PIXELCOPY_DELAY)
                }
            }
            isGooglePixel() -> {
                if (isAndroidO()) {
                    add(CaptureQuirk.PIXEL_COPY_TIMEOUT)
                }
            }
            isXiaomiFamily() -> {
                add(CaptureQuirk.XIAOMI_SCREENSHOT_RESTRICTION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    add(CaptureQuirk.MIUI_PERMISSION_OVERLAY)
                }
            }
            isHuawei() -> {
                add(CaptureQuirk.HUAWEI_GPU_RENDERING_ISSUE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(CaptureQuirk.EMUI_SECURE_WINDOW)
                }
            }
            isOnePlus() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    add(CaptureQuirk.ONEPLUS_CANVAS_CORRUPTION)
                }
            }
            isOppoFamily() -> {
                add(CaptureQuirk.COLOR_OS_OVERLAY_RESTRICTION)
            }
        }
        if (isSdkAtLeast31()) {
            add(CaptureQuirk.COMPOSE_RENDERING_DELAY)
        }
        if (hasSamsungSurfaceViewIssue()) {
            add(CaptureQuirk.SURFACE_VIEW_CAPTURE_FAILURE)
        }
        // A low-RAM device passes both this check and the next, so it gets both
        // HIGH_MEMORY_PRESSURE and LOW_RAM_DEVICE; a heap class below 128 on its own adds only the
        // first.
        if (isLowMemoryDevice()) {
            add(CaptureQuirk.HIGH_MEMORY_PRESSURE)
        }
        if (isLowRamDevice2()) {
            add(CaptureQuirk.LOW_RAM_DEVICE)
        }
        if (isMediaTek()) {
            add(CaptureQuirk.MEDIATEK_BITMAP_ALLOCATION)
        }
        // Matches the exact API level: 30 (R) and 31 (S) both add ANDROID_R_PRIVACY_CHANGES, and
        // levels other than 26, 29, 30 and 31 add nothing here.
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> add(CaptureQuirk.ANDROID_Q_SCOPED_STORAGE)
            Build.VERSION_CODES.O -> add(CaptureQuirk.ANDROID_O_PIXELCOPY_BUGS)
            Build.VERSION_CODES.R -> add(CaptureQuirk.ANDROID_R_PRIVACY_CHANGES)
            Build.VERSION_CODES.S -> add(CaptureQuirk.ANDROID_R_PRIVACY_CHANGES)
        }
    }.toMutableList()

    /**
     * Clears the memoized flags and the cached profile together, so the rebuilt profile cannot
     * reuse stale capability answers; the next build is reported to telemetry again.
     */
    fun reset() {
        flagCache.clear()
        cachedConfig = null
    }

    private fun isSdkAtLeast31() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    private fun isAndroidOToP() =
        Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.P

    private fun isLowMemoryDevice(): Boolean {
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.isLowRamDevice || am.memoryClass < 128
    }

    private fun isAndroidO() = Build.VERSION.SDK_INT == Build.VERSION_CODES.O

    private fun isPixelCopyBlocked() = false

    private fun hasSamsungSurfaceViewIssue() =
        isSamsung() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P

    private fun isHuawei() =
        Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)

    /**
     * Disables PixelCopy on Samsung at exactly API 26 and on Huawei at API 28 or lower.
     */
    private fun needsPixelCopyFallback() =
        (isSamsung() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ||
                (isHuawei() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)

    private fun isLowRamDevice2(): Boolean {
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.isLowRamDevice
    }

    /**
     * A hardware or board name that starts with "mt" or "mediatek", ignoring case, counts as
     * MediaTek; any exception counts as not MediaTek.
     */
    private fun isMediaTek() = try {
        val hw = Build.HARDWARE.lowercase()
        val board = Build.BOARD.lowercase()
        hw.startsWith("mt") || board.startsWith("mt") ||
                hw.startsWith("mediatek") || board.startsWith("mediatek")
    } catch (e: Exception) {
        false
    }

    private fun isOnePlus() =
        Build.MANUFACTURER.equals("OnePlus", ignoreCase = true)

    private fun isOppoFamily() =
        Build.MANUFACTURER.lowercase() in setOf("oppo", "realme", "vivo")

    private fun isGooglePixel() =
        Build.MANUFACTURER.equals("Google", ignoreCase = true) &&
                Build.MODEL.contains("Pixel", ignoreCase = true)

    private fun isSamsung() = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    private fun isXiaomiFamily(): Boolean {
        val mfr = Build.MANUFACTURER.lowercase()
        return mfr in setOf("xiaomi", "redmi", "poco")
    }
}
