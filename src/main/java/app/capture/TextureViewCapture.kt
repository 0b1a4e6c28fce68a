/*
 * Copies a visible, laid-out TextureView's current frame into a bitmap at the view's size and
 * applies the view's transform matrix. It returns null when the view is not ready or reading
 * fails.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.TextureView

/**
 * Captures the current content of a TextureView, applying its transform matrix.
 */
class TextureViewCapture {
  fun captureBitmap(textureView: TextureView): Bitmap? {
    if (!isVisibleAndSized(textureView)) return null

    return try {
      val textureBitmap = textureView.getBitmap(textureView.width, textureView.height) ?: return null
      applyMatrix(
        bitmap = textureBitmap,
        matrix = textureView.getTransform(null),
        width = textureView.width,
        height = textureView.height,
      )
    } catch (_: Exception) {
      null
    }
  }

  fun isVisibleAndSized(textureView: TextureView): Boolean =
    textureView.isShown &&
      textureView.isAvailable &&
      textureView.width > 0 &&
      textureView.height > 0

  private fun applyMatrix(
    bitmap: Bitmap,
    matrix: Matrix,
    width: Int,
    height: Int,
  ): Bitmap {
    // An identity matrix needs no redraw, so the texture bitmap itself is returned.
    if (matrix.isIdentity) return bitmap
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(output).drawBitmap(bitmap, matrix, null)
    // The source bitmap is freed once it has been drawn through the matrix into the new one.
    bitmap.recycle()
    return output
  }
}
