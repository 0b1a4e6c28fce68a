package annotation

import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.Style
import delegate.DelegateProvider
import delegate.MapPluginHost
import managers.CircleAnnotationManager
import managers.PointAnnotationManager
import managers.PolygonAnnotationManager
import managers.PolylineAnnotationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AnnotationManagerTest {
  private val style = Style()

  @Test
  fun createsEachManagerByTypeAndDestroysThem() {
    val plugin = newAnnotationManager()
    val map = object : MapPluginHost {
      override fun getPlugin(id: String) = plugin.takeIf { id == "MAPBOX_ANNOTATION_PLUGIN_ID" }
    }
    assertSame(plugin, map.getAnnotationPlugin())
    plugin.setDelegateProvider(object : DelegateProvider {
      override fun getStyle(callback: (MapboxStyleManager) -> Unit) = callback(style)
    })
    plugin.initialize()
    plugin.onSizeChanged(320, 240)

    val managers = AnnotationType.values().map { plugin.createAnnotationManager(it, AnnotationConfig(layerId = it.name)) }
    assertEquals(
      listOf(PolygonAnnotationManager::class, CircleAnnotationManager::class, PolylineAnnotationManager::class, PointAnnotationManager::class),
      managers.map { it::class })
    assertEquals(listOf(320 to 240), managers.map { it.mapWidth to it.mapHeight }.distinct())
    assertEquals(AnnotationType.values().map { it.name }, style.styleLayers)

    plugin.destroy()
    assertEquals(emptyList<String>(), style.styleLayers)
    plugin.onSizeChanged(640, 480)
    assertEquals(320, managers[0].mapWidth)
  }
}
