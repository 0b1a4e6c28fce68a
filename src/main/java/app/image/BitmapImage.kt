/*
 * Converts between Android bitmaps, Mapbox Image objects, image holders and raw byte arrays, and
 * registers images on a Style. addBitmapToStyle converts the bitmap, then delegates to
 * addImageToStyle, which multiplies the ImageInfo scale by scaleMultiple before calling
 * addStyleImage. Byte conversions work on the DataRef's ByteBuffer.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.core.graphics.drawable.toBitmap
import com.mapbox.bindgen.DataRef
import com.mapbox.maps.Image
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.Style
import com.mapbox.maps.toMapboxImage as mapboxImage
import com.rnmapbox.rnmbx.components.images.ImageInfo

fun Style.addBitmapToStyle(imageId: String, bitmap: Bitmap, info: ImageInfo) {
  val image = bitmap.toMapboxImage()
  addImageToStyle(imageId, image, info)
}

fun Style.addImageToStyle(
  imageId: String,
  image: Image,
  info: ImageInfo,
  scaleMultiple: Double = 1.0,
) {
  // For example, if info.getScaleOr(1.0) returns 2.0 and scaleMultiple is 1.5, the factor is 3.0f.
  val scaleFactor = (info.getScaleOr(1.0) * scaleMultiple).toFloat()

  this.addStyleImage(
    imageId,
    scaleFactor,
    image,
    info.sdf,
    info.stretchX,
    info.stretchY,
    info.content,
  )
}

/**
 * Four bytes per pixel, so a 2x3 image gets a 24-byte native buffer.
 */
fun allocateImage(width: Int, height: Int): Image =
  Image(width, height, DataRef.allocateNative((width * height * 4)))

fun BitmapDrawable.toImageHolder(): ImageHolder = ImageHolder.from(toBitmap())

fun DataRef.toByteArray(): ByteArray {
  val buffer = this.buffer
  if (buffer.hasArray()) {
    return buffer.array()
  } else {
    val byteArray = ByteArray(buffer.remaining())
    // Saving and restoring the position keeps the relative get from leaving the buffer consumed
    // for later readers.
    val pos = buffer.position()
    buffer.get(byteArray)
    buffer.position(pos)
    return byteArray
  }
}

fun ByteArray.toDataRef(): DataRef {
  // Rewinding after the relative put moves the position back to zero, so readers see the bytes
  // from the start.
  return DataRef.allocateNative(size).also { it.buffer.put(this).rewind() }
}

fun Image.imageToHolder(): ImageHolder {
  val bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
  bitmap.copyPixelsFromBuffer(this.data.buffer)
  return ImageHolder.from(bitmap)
}

fun Bitmap.toMapboxImage(): Image = mapboxImage()
