/*
 * Blurs a bitmap in place on the CPU with a stack blur. All pixels are read into one int array. A
 * horizontal pass writes per-channel weighted averages into separate r, g and b arrays, and a
 * vertical pass reads those and writes RGB back into the pixel array, which is then stored into
 * the bitmap. Each pass slides a ring buffer of 2r+1 entries with running sums, so the cost per
 * pixel does not grow with the radius.
 */
package app.blur

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object CpuBlurBackend : BlurBackend {
    override fun name(): String = "CPU"

    override fun isSupported(): Boolean = true

    override fun maxRadius(): Float = 25f

    override fun apply(context: Context, bitmap: Bitmap, radius: Float): Boolean {
        // Rounded to nearest, at least 1: 0.4 becomes 1, 3.6 becomes 4.
        val radiusInt = radius.roundToInt().coerceAtLeast(1)
        if (radiusInt < 1) return true

        val w = bitmap.width
        val h = bitmap.height
        val pix = IntArray(w * h)
        bitmap.getPixels(pix, 0, w, 0, 0, w, h)

        val wm = w - 1
        val hm = h - 1
        val wh = w * h
        val div = radiusInt + radiusInt + 1
        // With pix, four w*h int arrays are held at once, e.g. about 16 MB for a 1000x1000 bitmap.
        val r = IntArray(wh)
        val g = IntArray(wh)
        val b = IntArray(wh)
        val vmin = IntArray(max(w, h))
        val dv = IntArray(256 * (div + 2 shr 1).let { it * it })
        var i = 0
        // (div + 2) shr 1 equals r+1, so the divisor (r+1)^2 is the sum of the weights r+1-|i|.
        // For r=2 the weights 1,2,3,2,1 sum to 9, the largest sum 255*9=2295 fits the 2304
        // entries, and dv[sum] is the weighted mean.
        val divisor = (div + 2 shr 1) * (div + 2 shr 1)
        while (i < dv.size) {
            dv[i] = i / divisor
            i++
        }

        // Stack blur: a horizontal pass into r/g/b, then a vertical pass back into pix.
        val stack = Array(div) { IntArray(3) }
        var stackpointer: Int
        var stackstart: Int
        var sir: IntArray
        var rbs: Int
        val r1 = radiusInt + 1
        var rsum: Int
        var gsum: Int
        var bsum: Int
        var routsum: Int
        var goutsum: Int
        var boutsum: Int
        var rinsum: Int
        var ginsum: Int
        var binsum: Int
        var yi = 0
        var yw = 0

        var y = 0
        while (y < h) {
            rsum = 0; gsum = 0; bsum = 0
            routsum = 0; goutsum = 0; boutsum = 0
            rinsum = 0; ginsum = 0; binsum = 0

            i = -radiusInt
            while (i <= radiusInt) {
                // Offsets are clamped to the row, so pixels past either edge repeat the first or
                // last pixel.
                val p = pix[yi + min(wm, max(i, 0))]
                sir = stack[i + radiusInt]
                sir[0] = (p shr 16) and 0xff
                sir[1] = (p shr 8) and 0xff
                sir[2] = p and 0xff
                rbs = r1 - abs(i)
                rsum += sir[0] * rbs
                gsum += sir[1] * rbs
                bsum += sir[2] * rbs
                // Right-of-centre pixels go to the incoming sums, the centre and left ones to the
                // outgoing sums; each step rsum gains the incoming total and loses the outgoing
                // total.
                if (i > 0) {
                    rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2]
                } else {
                    routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2]
                }
                i++
            }
            stackpointer = radiusInt

            var x = 0
            while (x < w) {
                r[yi] = dv[rsum]
                g[yi] = dv[gsum]
                b[yi] = dv[bsum]

                rsum -= routsum
                gsum -= goutsum
                bsum -= boutsum

                // Adding div keeps the index non-negative; this slot holds the oldest, leftmost
                // pixel, which is replaced by the one entering at x+r+1.
                stackstart = stackpointer - radiusInt + div
                sir = stack[stackstart % div]

                routsum -= sir[0]; goutsum -= sir[1]; boutsum -= sir[2]
                // Column offsets are the same for every row, so they are computed on the first row
                // and reused.
                if (y == 0) vmin[x] = min(x + radiusInt + 1, wm)
                val pi = pix[yw + vmin[x]]
                sir[0] = (pi shr 16) and 0xff
                sir[1] = (pi shr 8) and 0xff
                sir[2] = pi and 0xff
                rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2]

                rsum += rinsum; gsum += ginsum; bsum += binsum

                stackpointer = (stackpointer + 1) % div
                sir = stack[stackpointer]
                routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2]
                rinsum -= sir[0]; ginsum -= sir[1]; binsum -= sir[2]

                yi++
                x++
            }
            yw += w
            y++
        }

        var yp: Int
        var pi: Int
        for (x in 0 until w) {
            rsum = 0; gsum = 0; bsum = 0
            routsum = 0; goutsum = 0; boutsum = 0
            rinsum = 0; ginsum = 0; binsum = 0
            yp = -radiusInt * w
            for (delta in (-radiusInt)..radiusInt) {
                yi = max(0, yp) + x
                sir = stack[delta + radiusInt]
                sir[0] = r[yi]; sir[1] = g[yi]; sir[2] = b[yi]
                rbs = r1 - abs(delta)
                rsum += r[yi] * rbs; gsum += g[yi] * rbs; bsum += b[yi] * rbs
                if (delta > 0) {
                    rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2]
                } else {
                    routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2]
                }
                // Stops advancing at the last row, so offsets past the bottom repeat it; e.g. with
                // h=3 and r=5, offsets 2 to 5 all read row 2.
                if (delta < hm) yp += w
            }
            yi = x
            stackpointer = radiusInt
            for (y2 in 0 until h) {
                // Alpha comes from the untouched original pixel; only RGB is blurred.
                pix[yi] = (pix[yi] and 0xff000000.toInt()) or (dv[rsum] shl 16) or (dv[gsum] shl 8) or dv[bsum]
                rsum -= routsum
                gsum -= goutsum
                bsum -= boutsum
                stackstart = stackpointer - radiusInt + div
                sir = stack[stackstart % div]
                routsum -= sir[0]; goutsum -= sir[1]; boutsum -= sir[2]
                // Holds row offsets pre-multiplied by w, filled on column 0 and reused for later
                // columns.
                if (x == 0) vmin[y2] = min(y2 + r1, hm) * w
                pi = vmin[y2] + x
                sir[0] = r[pi]; sir[1] = g[pi]; sir[2] = b[pi]
                rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2]
                rsum += rinsum; gsum += ginsum; bsum += binsum
                stackpointer = (stackpointer + 1) % div
                sir = stack[stackpointer]
                routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2]
                rinsum -= sir[0]; ginsum -= sir[1]; binsum -= sir[2]
                yi += w
            }
        }

        // setPixels throws on an immutable bitmap; blurWithBackend turns that into a not-applied
        // result.
        bitmap.setPixels(pix, 0, w, 0, 0, w, h)
        return true
    }
}
