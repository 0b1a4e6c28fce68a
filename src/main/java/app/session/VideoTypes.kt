package app.session

/**
 * The form a session's video was left in, as the recovery journal stores it by name:
 * 1 a raw H.264 stream (remuxed on recovery), 2 an MP4, 3 the encrypted zip.
 */
object VideoTypes {
    @JvmStatic
    fun nameOf(type: Int): String = when (type) {
        1 -> "H264"
        2 -> "MP4"
        3 -> "ZIP"
        else -> throw IllegalArgumentException("video type $type")
    }
}

/** The video types in order. */
object VideoTypeList {
    @JvmField
    val types = intArrayOf(1, 2, 3)
}
