package app.session

/**
 * Value object representing a screen tag.
 * Bundles all screen-related data (name, tagger, fragment flag) into a single reference.
 */
data class ScreenInfo(
    val name: String,
    val isUserTagged: Boolean = false,
    val screenTagType: TriggerType = TriggerType.ACTIVITY_MANUAL,
    val isFragment: Boolean = false,
    val tagger: String = "",
) {

    /**
     * Prints as Screen rather than ScreenInfo; equality still uses all five properties.
     */
    override fun toString(): String =
        "Screen(name=$name, isUserTagged=$isUserTagged, screenTagType=$screenTagType, isFragment=$isFragment, tagger=$tagger)"
}
