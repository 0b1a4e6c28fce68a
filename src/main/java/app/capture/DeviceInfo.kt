/*
 * Holds device make, model, API level, memory, density and screen size.
 */
package app.capture

import android.util.Size

data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val apiLevel: Int,
    val totalMemoryMB: Long,
    val screenDensity: Float,
    val screenSize: Size
)
