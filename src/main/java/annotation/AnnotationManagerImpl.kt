/*
 * Builds annotation managers of four kinds, each from the stored delegate provider and the
 * caller's config, and keeps weak references to them so that size changes and destroy reach every
 * manager still alive. The last width and height are kept, so a manager created later starts at
 * the current size. setDelegateProvider must be called before createAnnotationManager, because
 * reading the lateinit field earlier throws.
 */
package annotation

import com.mapbox.maps.MapboxStyleManager
import java.lang.ref.WeakReference
import managers.CircleAnnotationManager
import managers.PointAnnotationManager
import managers.PolygonAnnotationManager
import managers.PolylineAnnotationManager
import delegate.DelegateProvider

internal class AnnotationManagerImpl : AnnotationManager {

  private var width: Int = 0

  private var height: Int = 0

  private lateinit var delegateProvider: DelegateProvider

  /**
   * Weak references let managers dropped elsewhere be collected; cleared entries are skipped
   * through ?. but stay in the list until destroy.
   */
  private val managers = mutableListOf<WeakReference<BaseAnnotation>>()

  override fun createAnnotationManager(type: AnnotationType, config: AnnotationConfig?): BaseAnnotation {
    return when (type) {
      AnnotationType.PolygonAnnotation -> PolygonAnnotationManager(delegateProvider, config)
      AnnotationType.CircleAnnotation -> CircleAnnotationManager(delegateProvider, config)
      AnnotationType.PolylineAnnotation -> PolylineAnnotationManager(delegateProvider, config)
      AnnotationType.PointAnnotation -> PointAnnotationManager(delegateProvider, config)
    }.apply {
      // Before any onSizeChanged call, a new manager starts at 0 by 0.
      onSizeChanged(width, height)
      managers.add(WeakReference(this))
    }
  }

  override fun initialize() {
    super.initialize()
  }

  override fun destroy() {
    managers.forEach { ref -> ref.get()?.onDestroy() }
    // After clearing, later size changes reach only managers created after this call.
    managers.clear()
  }

  override fun onSizeChanged(width: Int, height: Int) {
    this.width = width
    this.height = height
    managers.forEach { ref -> ref.get()?.onSizeChanged(width, height) }
  }

  override fun setStyle(style: MapboxStyleManager) {
  }

  override fun setDelegateProvider(delegateProvider: DelegateProvider) {
    this.delegateProvider = delegateProvider
  }
}
