package app.util

/** Rounds a video side down to a multiple of 16, the macroblock size encoders work in; at least 16. */
fun alignDimension(value: Int): Int = maxOf(16, value / 16 * 16)
