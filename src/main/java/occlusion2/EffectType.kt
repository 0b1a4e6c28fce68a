package occlusion2

/**
 * What a rule does to the frame. The first three cover the whole screen, the last masks views.
 */
enum class EffectType {
    BLUR,
    OVERLAY,
    OCCLUDE_ALL_TEXT_FIELDS,
    AI_TEXT
}
