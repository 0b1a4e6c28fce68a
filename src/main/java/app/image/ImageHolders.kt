/*
 * Builds Mapbox image holders from Android drawable resource IDs.
 */
package app.image

import android.content.Context
import com.mapbox.maps.ImageHolder

abstract class ImageHolders {
  companion object {
    fun fromResourceId(context: Context, resourceId: Int): ImageHolder = ImageHolder.from(resourceId)
  }
}
