/*
 * Runs an in-place bitmap blur through a chain of backends and reports which one ran. When the
 * config enables GPU blur, blur() tries the supported accelerated backends in list order and
 * returns the first applied result. Otherwise, or if none applies, the CPU fallback's result is
 * returned as is. blurWithBackend() guards each call and downscales via blurScaled() when the
 * radius exceeds the backend's maxRadius().
 */
package app.blur

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import app.capture.OcclusionConfig

/**
 * Applies blur with the best available backend and gracefully falls back to CPU blur.
 */
class BlurProcessor : BlurEngine {
    val backends: List<BlurBackend> = ExecutionResult.defaultBackends()
    /**
     * Used last and unconditionally; its result is returned even when applied is false.
     */
    val fallback: BlurBackend = CpuBlurBackend

    override fun blur(
        context: Context,
        bitmap: Bitmap,
        radius: Float,
        config: OcclusionConfig
    ): BlurResult {
        if (radius <= 0f || bitmap.width <= 0 || bitmap.height <= 0) {
            return BlurResult(false, "none", 1f)
        }

        // Accelerated backends are only tried when GPU blur is enabled.
        val gpuBackends = if (config.isGPUBlurEnabled) {
            backends.filter { it.isSupported() }
        } else {
            emptyList()
        }

        for (backend in gpuBackends) {
            val result = blurWithBackend(context, bitmap, radius, backend)
            if (result.applied) return result
        }

        return blurWithBackend(context, bitmap, radius, fallback)
    }

    companion object {
        @JvmStatic
        fun blurWithBackend(
            context: Context,
            bitmap: Bitmap,
            radius: Float,
            backend: BlurBackend
        ): BlurResult {
            return try {
                val maxRadius = backend.maxRadius()
                // Infinite or NaN limits count as uncapped; radius <= NaN alone would be false.
                if (maxRadius.isInfinite() || maxRadius.isNaN() || radius <= maxRadius) {
                    val applied = backend.apply(context, bitmap, radius)
                    BlurResult(applied, backend.name(), 1f)
                } else {
                    blurScaled(context, bitmap, radius, maxRadius, backend)
                }
            } catch (e: Exception) {
                // Exceptions, including those thrown in blurScaled, become a not-applied result so
                // the chain moves on.
                BlurResult(false, backend.name(), 1f)
            }
        }

        @JvmStatic
        fun blurScaled(
            context: Context,
            bitmap: Bitmap,
            radius: Float,
            limit: Float,
            backend: BlurBackend
        ): BlurResult {
            // E.g. radius 50 with limit 25 gives scale 0.5, so a 1000x800 bitmap is blurred at
            // 500x400 with radius 25 and scaled back; the 0.01 floor caps the shrink.
            val scale = (limit / radius).coerceIn(0.01f, 1f)
            val scaledW = (bitmap.width * scale).toInt().coerceAtLeast(1)
            val scaledH = (bitmap.height * scale).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true)
            try {
                val applied = backend.apply(context, scaled, limit)
                if (!applied) return BlurResult(false, backend.name(), scale)

                val upscaled = Bitmap.createScaledBitmap(scaled, bitmap.width, bitmap.height, true)
                try {
                    // Clearing first turns the null-paint draw, which blends over existing pixels,
                    // into a plain replacement.
                    bitmap.eraseColor(0)
                    Canvas(bitmap).drawBitmap(upscaled, 0f, 0f, null)
                } finally {
                    upscaled.recycle()
                }
                return BlurResult(true, backend.name(), scale)
            } finally {
                scaled.recycle()
            }
        }
    }
}
