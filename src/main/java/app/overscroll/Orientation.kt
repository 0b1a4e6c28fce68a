package app.overscroll

enum class Orientation {
  VERTICAL,
  HORIZONTAL
}
