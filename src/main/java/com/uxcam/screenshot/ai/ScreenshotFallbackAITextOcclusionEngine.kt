/*
 * Stands in as an occlusion engine that does no detection. initialize only logs a warning, and
 * detectTextBoundingBoxes always reports success with an empty box list without calling onFailure,
 * so callers get no text regions to occlude.
 */
package com.uxcam.screenshot.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import androidx.annotation.Keep
import ocr.OcrLanguage

@Keep
open class ScreenshotFallbackAITextOcclusionEngine : AITextOcclusionEngine {

    override fun initialize(context: Context) {
        Log.w(
            "UXCam: Occlusion",
            "AI Text Occlusion is enabled but 'uxcam-ai-text-occlusion' dependency is missing.\n" +
                "Add this dependency to your build.gradle file:\n" +
                "implementation \"com.uxcam:uxcam-ai-text-occlusion-debug:3.10.8\" "
        )
    }

    override fun detectTextBoundingBoxes(
        bitmap: Bitmap,
        language: OcrLanguage,
        onSuccess: (List<Rect>) -> Unit,
        onFailure: (Throwable?) -> Unit,
    ) {
        onSuccess.invoke(emptyList())
    }
}
