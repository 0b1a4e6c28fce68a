// Stands in for Mapbox Maps v11's style classes (not served by Maven Central): MapboxStyleManager and
// Style keep the style's layers and images in memory in place of the native renderer's style;
// ImageStretches, ImageContent, LayerPosition and MapboxStyleException as in the library.
package com.mapbox.maps

import com.mapbox.bindgen.Value

class ImageStretches(val first: Float, val second: Float)

class ImageContent(val left: Float, val top: Float, val right: Float, val bottom: Float)

class LayerPosition(val above: String?, val below: String?, val at: Int?)

class MapboxStyleException(message: String) : RuntimeException(message)

open class MapboxStyleManager {
  /** One image added to the style, with the settings it was added with. */
  class StyleImage(
    val scale: Float,
    val image: Image,
    val sdf: Boolean,
    val stretchX: List<ImageStretches>,
    val stretchY: List<ImageStretches>,
    val content: ImageContent?,
  )

  private val layers = ArrayList<String>()
  private val images = HashMap<String, StyleImage>()

  /** Adds a layer from its properties ("id" is required), below the layer that position names. */
  fun addStyleLayer(properties: Value, position: LayerPosition?) {
    @Suppress("UNCHECKED_CAST")
    val id = ((properties.contents as Map<String, Value>)["id"]
      ?: throw MapboxStyleException("Layer has no id")).contents as String
    if (id in layers) throw MapboxStyleException("Layer $id already exists")
    val below = position?.below?.let { layers.indexOf(it) } ?: -1
    if (below >= 0) layers.add(below, id) else layers.add(id)
  }

  fun removeStyleLayer(layerId: String) {
    if (!layers.remove(layerId)) throw MapboxStyleException("Layer $layerId is not in the style")
  }

  fun styleLayerExists(layerId: String): Boolean = layerId in layers

  val styleLayers: List<String> get() = layers.toList()

  fun addStyleImage(
    imageId: String,
    scale: Float,
    image: Image,
    sdf: Boolean,
    stretchX: List<ImageStretches>,
    stretchY: List<ImageStretches>,
    content: ImageContent?,
  ) {
    images[imageId] = StyleImage(scale, image, sdf, stretchX, stretchY, content)
  }

  fun getStyleImage(imageId: String): StyleImage? = images[imageId]
}

open class Style : MapboxStyleManager()
