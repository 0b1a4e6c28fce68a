// Stands in for Mapbox Maps v11's plugin delegates (not served by Maven Central; the package prefix is
// stripped): what the map hands its plugins. The map implements both.
package delegate

import com.mapbox.maps.MapboxStyleManager

interface DelegateProvider {
  /** Calls back with the map's style once it is loaded. */
  fun getStyle(callback: (MapboxStyleManager) -> Unit)
}

interface MapPluginHost {
  fun getPlugin(id: String): Any?
}
