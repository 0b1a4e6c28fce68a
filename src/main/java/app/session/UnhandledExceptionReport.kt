/*
 * Builds JSON from a throwable's class name, its message (empty when null) and its stack frames as
 * strings.
 */
package app.session

import org.json.JSONArray
import org.json.JSONObject

class UnhandledExceptionReport(
  val throwable: Throwable,
) {
  fun toJson(): JSONObject {
    val name = throwable::class.java.getName()
    val reason = throwable.message ?: ""
    val stackTrace = throwable.stackTrace.map { it.toString() }.toList()
    val res = JSONObject()
    res.put("UnhandledExceptionName", name)
    res.put("UnhandledExceptionReason", reason)
    val array = JSONArray()
    // At most 100 frames are written
    for ((index, l) in stackTrace.withIndex()) {
      array.put(l)
      // Index 99 is the hundredth frame, so a 150-frame trace writes 100 frames plus the marker;
      // exactly 100 frames also gets the marker.
      if (index >= 99) {
        array.put("---BACKTRACE STOPPED AT 100 ENTRIES---")
        break
      }
    }
    res.put("UnhandledExceptionCallStack", array)
    return res
  }
}
