// Stands in for react-native-gesture-handler's handlers (an npm package with no Maven artifact; the
// package prefix is stripped): the state each handler keeps, which the library's touch orchestrator
// (not part of this project) sets as it recognizes a gesture.
package handlers

open class GestureHandler {
  var tag = 0
  var state = 0
  var numberOfPointers = 0
  var pointerType = 0
}

open class PositionHandler : GestureHandler() {
  var x = 0f
  var y = 0f
  var absoluteX = 0f
  var absoluteY = 0f
}

class SimpleHandler : GestureHandler()

class HoverHandler : PositionHandler() {
  var isPointerInside = false
}

class LongPressHandler : PositionHandler() {
  var duration = 0
}

class PanHandler : PositionHandler()

class TapHandler : PositionHandler()

class TouchHandler : PositionHandler()

class PinchHandler : GestureHandler() {
  var scale = 0.0
  var velocity = 0.0
  var focalPointX = Float.NaN
  var focalPointY = Float.NaN
}

class RotationHandler : GestureHandler() {
  var rotation = 0.0
  var velocity = 0.0
  var anchorX = Float.NaN
  var anchorY = Float.NaN
}
