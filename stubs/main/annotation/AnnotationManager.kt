// Stands in for the Mapbox Maps v11 annotation plugin's interfaces (not served by Maven Central; the
// package prefix is stripped): the plugin, the base of its managers, the manager types and their config.
package annotation

import com.mapbox.bindgen.Value
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.MapboxStyleManager
import delegate.DelegateProvider
import java.util.concurrent.atomic.AtomicLong

interface AnnotationManager {
  fun createAnnotationManager(type: AnnotationType, config: AnnotationConfig?): BaseAnnotation

  fun initialize() {}

  fun destroy()

  fun onSizeChanged(width: Int, height: Int)

  fun setStyle(style: MapboxStyleManager)

  fun setDelegateProvider(delegateProvider: DelegateProvider)
}

enum class AnnotationType { PolygonAnnotation, CircleAnnotation, PolylineAnnotation, PointAnnotation }

class AnnotationConfig(val belowLayerId: String? = null, val layerId: String? = null)

/** A manager adds its layer to the style once the style is there and removes it when destroyed. */
abstract class BaseAnnotation(delegateProvider: DelegateProvider, config: AnnotationConfig?, name: String, layerType: String) {
  val layerId: String = config?.layerId ?: "mapbox-android-$name-layer-${ids.incrementAndGet()}"
  var mapWidth = 0
    private set
  var mapHeight = 0
    private set
  private var style: MapboxStyleManager? = null

  init {
    delegateProvider.getStyle { style ->
      val properties = hashMapOf("id" to Value(layerId), "type" to Value(layerType))
      style.addStyleLayer(Value(properties), config?.belowLayerId?.let { LayerPosition(null, it, null) })
      this.style = style
    }
  }

  fun onSizeChanged(width: Int, height: Int) {
    mapWidth = width
    mapHeight = height
  }

  fun onDestroy() {
    style?.takeIf { it.styleLayerExists(layerId) }?.removeStyleLayer(layerId)
    style = null
  }

  private companion object {
    val ids = AtomicLong()
  }
}
