// Stands in for the Mapbox Maps v11 annotation plugin's four managers (not served by Maven Central; the
// package prefix is stripped), each with the layer type it draws in.
package managers

import annotation.AnnotationConfig
import annotation.BaseAnnotation
import delegate.DelegateProvider

class PolygonAnnotationManager(delegateProvider: DelegateProvider, config: AnnotationConfig?) :
  BaseAnnotation(delegateProvider, config, "polygonAnnotation", "fill")

class CircleAnnotationManager(delegateProvider: DelegateProvider, config: AnnotationConfig?) :
  BaseAnnotation(delegateProvider, config, "circleAnnotation", "circle")

class PolylineAnnotationManager(delegateProvider: DelegateProvider, config: AnnotationConfig?) :
  BaseAnnotation(delegateProvider, config, "polylineAnnotation", "line")

class PointAnnotationManager(delegateProvider: DelegateProvider, config: AnnotationConfig?) :
  BaseAnnotation(delegateProvider, config, "pointAnnotation", "symbol")
