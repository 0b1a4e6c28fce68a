// Stands in for Mapbox Maps v11's com.mapbox.maps.Image, ImageHolder and the Bitmap conversion of
// ExtensionUtils (not served by Maven Central): RGBA pixels of a given size.
@file:JvmName("ExtensionUtils")

package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.bindgen.DataRef

class Image(val width: Int, val height: Int, val data: DataRef)

class ImageHolder private constructor(val drawableId: Int?, val bitmap: Bitmap?) {
  companion object {
    @JvmStatic
    fun from(drawableId: Int): ImageHolder = ImageHolder(drawableId, null)

    @JvmStatic
    fun from(bitmap: Bitmap): ImageHolder = ImageHolder(null, bitmap)
  }
}

/** Copies the pixels of an ARGB_8888 bitmap into a new Image; the data is read from its start. */
fun Bitmap.toMapboxImage(): Image {
  require(config == Bitmap.Config.ARGB_8888) { "Only ARGB_8888 bitmap config is supported!" }
  val dataRef = DataRef.allocateNative(byteCount)
  copyPixelsToBuffer(dataRef.buffer)
  dataRef.buffer.rewind()
  return Image(width, height, dataRef)
}
