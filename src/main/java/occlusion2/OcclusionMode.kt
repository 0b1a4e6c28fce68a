package occlusion2

/**
 * TRANSFORM works on the captured pixels (blur, text masking); COVER paints over them.
 */
enum class OcclusionMode {
    TRANSFORM,
    COVER
}
