// Stands in for Mapbox Maps v11's snapshot API (not served by Maven Central): MapSnapshotOptions, Size,
// the callbacks and Snapshotter. The renderer is a plain stand-in: a snapshot is a blank bitmap of the
// options' size times their pixel ratio, drawn over by the overlay callback.
package com.mapbox.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

class Size(val width: Float, val height: Float)

class MapSnapshotOptions private constructor(val size: Size, val pixelRatio: Float) {
  class Builder {
    private var size = Size(512f, 512f)
    private var pixelRatio = 1f

    fun size(size: Size): Builder = apply { this.size = size }

    fun pixelRatio(pixelRatio: Float): Builder = apply { this.pixelRatio = pixelRatio }

    fun build(): MapSnapshotOptions = MapSnapshotOptions(size, pixelRatio)
  }
}

fun interface SnapshotOverlayCallback {
  fun onSnapshotOverlay(canvas: Canvas)
}

fun interface SnapshotResultCallback {
  fun onSnapshotResult(bitmap: Bitmap?, errorMessage: String?)
}

open class Snapshotter(context: Context, private val options: MapSnapshotOptions) {
  fun start(overlayCallback: SnapshotOverlayCallback?, resultCallback: SnapshotResultCallback) {
    val width = (options.size.width * options.pixelRatio).toInt()
    val height = (options.size.height * options.pixelRatio).toInt()
    if (width <= 0 || height <= 0) {
      resultCallback.onSnapshotResult(null, "Invalid snapshot size ${width}x$height")
      return
    }
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    overlayCallback?.onSnapshotOverlay(Canvas(bitmap))
    resultCallback.onSnapshotResult(bitmap, null)
  }
}
