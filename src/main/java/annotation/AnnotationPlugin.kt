/*
 * Creates a fresh annotation manager, or fetches the host's registered plugin, which throws if it
 * is absent or of another type.
 */
package annotation

import delegate.MapPluginHost

/**
 * Creates a new [AnnotationManager].
 */
fun newAnnotationManager(): AnnotationManager = AnnotationManagerImpl()

fun MapPluginHost.getAnnotationPlugin(): AnnotationManager {
  return getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID")!! as AnnotationManager
}
