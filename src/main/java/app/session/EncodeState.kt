package app.session

/**
 * The timeline encoding state the container shares (its session settings): the time offset, in
 * seconds, that ScreenEventEncoder applies to one encode and then clears.
 */
class EncodeState {
    @Volatile @JvmField var timeOffset: Float = 0f
    /** Reset with the time offset when the recording state is cleared. */
    @Volatile @JvmField var buffer: Any? = null
}
