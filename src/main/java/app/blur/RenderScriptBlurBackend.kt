/*
 * Blurs a bitmap in place with the RenderScript intrinsic blur, offered only below Android 12.
 * apply() caps the radius at 25 and converts any exception into false. blurRenderScript() copies
 * the bitmap into an allocation and blurs into a second allocation of the same type. It then
 * copies the result back and destroys whatever it created.
 */
package app.blur

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Log

/**
 * GPU blur using Android RenderScript intrinsic Blur (<=API 30).
 */
object RenderScriptBlurBackend : BlurBackend {
    override fun name(): String = "GPU"

    override fun isSupported(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    override fun maxRadius(): Float = 25f

    override fun apply(context: Context, bitmap: Bitmap, radius: Float): Boolean {
        // Matches maxRadius, the intrinsic's upper bound.
        val clamped = radius.coerceIn(0f, 25f)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            false
        } else {
            try {
                blurRenderScript(context, bitmap, clamped)
                true
            } catch (e: Exception) {
                Log.w("GPUBlur", "RenderScript blur failed, falling back to CPU blur", e)
                false
            }
        }
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun blurRenderScript(context: Context, bitmap: Bitmap, radius: Float) {
        var rs: RenderScript? = null
        var input: Allocation? = null
        var output: Allocation? = null
        var script: ScriptIntrinsicBlur? = null
        try {
            rs = RenderScript.create(context)
            input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
            output = Allocation.createTyped(rs, input.type)
            // U8_4 describes four 8-bit channels per pixel.
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            script.setRadius(radius)
            script.setInput(input)
            script.forEach(output)
            output.copyTo(bitmap)
        } finally {
            script?.destroy()
            input?.destroy()
            output?.destroy()
            rs?.destroy()
        }
    }
}
