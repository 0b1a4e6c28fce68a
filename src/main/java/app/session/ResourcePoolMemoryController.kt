/*
 * Wraps a FrameCaptureSession for memory callbacks. reportError logs a warning labelled Memory,
 * with this class as the site and the given reason.
 */
package app.session

import app.capture.FrameCaptureSession
import java.util.HashMap

class ResourcePoolMemoryController(
    val resourcePoolManager: FrameCaptureSession
){

    companion object{
        fun reportError(reason: String){
            val map: HashMap<String, String> = HashMap<String, String>().apply {
                put("site_of_error", "ResourcePoolMemoryController")
                put("reason", reason)
            }
            UxLogger.logWarning("[ #event# ]".replace("#event#", "Memory"), map)
        }
    }


}
