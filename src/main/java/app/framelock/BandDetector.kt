package app.framelock

import android.graphics.Bitmap

/**
 * Checks eight marker positions near the corners of the canvas and reports which
 * of them differ from a reference column beside them by more than the configured
 * threshold.
 */
internal class BandDetector(private val config: BandConfig) {

  /**
   * Returns a bitmask with bit n set when marker n was found. [canvasWidth] and
   * [canvasHeight] give the coordinate space of the markers; values <= 0 mean the
   * bitmap's own size.
   */
  fun detectBands(
    bmp: Bitmap,
    canvasWidth: Int,
    canvasHeight: Int,
  ): Int {
    val w = bmp.width
    val h = bmp.height

    // With inset 8, a bitmap under 32 pixels in either direction yields 0.
    if (w < config.inset * 4 || h < config.inset * 4) {
      // Bitmap too small to sample.
      return 0
    }

    val width = if (canvasWidth > 0) canvasWidth else w
    val height = if (canvasHeight > 0) canvasHeight else h
    // Scales canvas coordinates to bitmap pixels: a 1080-wide canvas over a 540-wide bitmap gives
    // dx 0.5.
    val dx = w.toFloat() / width
    val dy = h.toFloat() / height
    var resultMask = 0

    // Bit 0 of the marker index selects the right side, bit 1 the bottom side;
    // markers 4-7 use the secondary horizontal inset.
    for (b in 0 until 8) {
      val bw = bmp.width
      val bh = bmp.height
      var found = false

      val isRight = (b and 3) == 1 || (b and 3) == 3
      val isBottom = (b and 3) == 2 || (b and 3) == 3

      var xCenter = if (b >= 4) config.secondaryInset else config.inset
      if (isRight) xCenter = width - xCenter - config.markerWidth
      var yCenter = if (isBottom) height - config.inset - config.markerHeight else config.inset

      val off = 2
      val tolerance = 3

      // Reference column just outside the marker, computed in canvas coordinates.
      val nonEdge = ((xCenter + (if (isRight) -tolerance else config.markerWidth + off)) * dx).toInt()
      xCenter = (xCenter * dx).toInt()
      yCenter = (yCenter * dy).toInt()

      // Check if non-edge would be outside of bounds.
      if (nonEdge < 0 || nonEdge >= bw) continue

      loop@ for (x in -off until off + 1) {
        val x2 = xCenter + x
        // The reference column is skipped so a pixel is never compared with itself.
        if (x2 < 0 || x2 >= bw || x2 == nonEdge) continue
        for (y in -off until off + 1) {
          val y2 = yCenter + y
          if (y2 < 0 || y2 >= bh) continue
          val col = bmp.getPixel(x2, y2)
          val nonEdgeCol = bmp.getPixel(nonEdge, y2)

          val luma2 = (col and 0xff) - (nonEdgeCol and 0xff) +
              ((col shr 16 and 0xff) - (nonEdgeCol shr 16 and 0xff))

          // Example: blue and red each 40 above the reference with equal green gives luma2 80 and
          // s2 40.
          val s2 = (luma2 / 2 - ((col shr 8 and 0xff) - (nonEdgeCol shr 8 and 0xff)))

          if (s2 > config.threshold) {
            found = true
            // One pixel over the threshold in the 5x5 window is enough to set the bit.
            break@loop
          }

        }
      }

      if (found) resultMask = resultMask or (1 shl b)
    }

    return resultMask
  }
}
