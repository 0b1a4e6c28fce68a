package util

/** Small numeric helpers of the timeline encoders. */
object MathUtils {
    /** The value, or [default] when it is null. */
    @JvmStatic
    fun valueOrDefault(value: Float?, default: Float): Float = value ?: default
}
