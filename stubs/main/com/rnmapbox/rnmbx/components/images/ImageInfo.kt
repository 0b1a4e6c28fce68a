// Stands in for @rnmapbox/maps' ImageInfo (an npm package with no Maven artifact; in its own
// package com.rnmapbox.rnmbx): how a style image is drawn.
package com.rnmapbox.rnmbx.components.images

import com.mapbox.maps.ImageContent
import com.mapbox.maps.ImageStretches

data class ImageInfo(
  val name: String,
  val scale: Double? = 1.0,
  val sdf: Boolean = false,
  val stretchX: List<ImageStretches> = listOf(),
  val stretchY: List<ImageStretches> = listOf(),
  val content: ImageContent? = null,
) {
  fun getScaleOr(default: Double): Double = scale ?: default
}
