/*
 * Reads the device's total memory from ActivityManager and reports it in megabytes.
 */
package app.session

import android.app.ActivityManager
import android.content.Context

class MemoryInfoReader(context: Context) {
    companion object {
        fun getTotalMemoryMb(context: Context): Int {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(memoryInfo)
            // Integer division by 1024 twice converts bytes to MiB and drops remainders; for
            // example, 3,221,225,472 bytes gives 3072.
            val totalMemory = memoryInfo.totalMem / 1024 / 1024
            return totalMemory.toInt()
        }
    }
}
