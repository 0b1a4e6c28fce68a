/*
 * Kotlin extensions that start a Mapbox snapshotter with just a result callback and turn a Bitmap
 * into a Mapbox Image.
 */
package snapshot

import android.graphics.Bitmap
import com.mapbox.maps.Image
import com.mapbox.maps.MapSnapshotOptions
import com.mapbox.maps.Snapshotter
import com.mapbox.maps.toMapboxImage

fun MapSnapshotOptions.Builder.applyStyleOptions(style: String?) {
}

fun Snapshotter.startSnapshot(callback: (Bitmap?, String?) -> Unit) {
  start(null, callback)
}

fun Bitmap.toImage(): Image = toMapboxImage()
