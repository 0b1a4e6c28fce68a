/*
 * Blurs a bitmap on the GPU with a RenderEffect on Android 12 and later. The bitmap is recorded
 * into a RenderNode carrying a blur effect, and a HardwareRenderer draws that node into an
 * ImageReader surface. The frame's hardware buffer is then wrapped as a bitmap, copied to software
 * memory and drawn back over the input. Failures log and return false, and the renderer and reader
 * are released on every path.
 */
package app.blur

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Build
import android.util.Log

object RenderEffectBlurBackend : BlurBackend {
    override fun name(): String = "RenderEffect"

    override fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * Uncapped, so blurWithBackend never downscales for this backend.
     */
    override fun maxRadius(): Float = Float.POSITIVE_INFINITY

    override fun apply(context: Context, bitmap: Bitmap, radius: Float): Boolean {
        // Rechecked because callers may invoke apply without consulting isSupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || radius <= 0f) return false
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) return false

        var reader: ImageReader? = null
        var renderer: HardwareRenderer? = null
        return try {
            // One buffer suffices for a single frame; the GPU usage flags let the renderer draw
            // into it and let it be wrapped as a bitmap.
            reader = ImageReader.newInstance(
                width,
                height,
                PixelFormat.RGBA_8888,
                1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
            )

            val blurNode = RenderNode("blurNode").apply {
                setPosition(0, 0, width, height)
            }
            blurNode.beginRecording().apply {
                drawBitmap(bitmap, 0f, 0f, null)
            }
            blurNode.endRecording()
            // CLAMP extends edge pixels, so borders do not fade toward transparent.
            blurNode.setRenderEffect(
                RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
            )

            renderer = HardwareRenderer()
            renderer.setContentRoot(blurNode)
            renderer.setSurface(reader.surface)
            // Waiting for present makes the frame available before acquireLatestImage runs.
            renderer.createRenderRequest()
                .setWaitForPresent(true)
                .syncAndDraw()

            val image = reader.acquireLatestImage()
            if (image == null) {
                Log.w("RenderEffectBlur", "acquireLatestImage returned null")
                return false
            }
            val hardwareBuffer = image.hardwareBuffer
            if (hardwareBuffer == null) {
                image.close()
                Log.w("RenderEffectBlur", "hardwareBuffer was null")
                return false
            }
            val hardwareBitmap = Bitmap.wrapHardwareBuffer(hardwareBuffer, null)
            if (hardwareBitmap == null) {
                hardwareBuffer.close()
                image.close()
                Log.w("RenderEffectBlur", "wrapHardwareBuffer returned null")
                return false
            }

            // A software Canvas cannot draw a hardware bitmap, so it is copied first; clearing
            // then makes the draw replace rather than blend.
            val result = hardwareBitmap.copy(Bitmap.Config.ARGB_8888, false)
            bitmap.eraseColor(0)
            Canvas(bitmap).drawBitmap(result, 0f, 0f, null)
            result.recycle()
            hardwareBitmap.recycle()
            hardwareBuffer.close()
            image.close()
            true
        } catch (e: Exception) {
            Log.w("RenderEffectBlur", "RenderEffect blur failed", e)
            false
        } finally {
            renderer?.destroy()
            reader?.close()
        }
    }
}
