package app.session

import android.os.Message
import com.uxcam.service.UploadService

/**
 * Hands an upload message to the upload service's handler.
 */
internal suspend fun dispatchUploadMessage(service: UploadService, message: Message) {
    // Calls the handler directly on the caller's thread. The message is not posted to a queue.
    service.handleMessage(message)
}
