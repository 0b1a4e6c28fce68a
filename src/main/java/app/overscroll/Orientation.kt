package app.overscroll

internal enum class Orientation {
  VERTICAL,
  HORIZONTAL
}
