/*
 * Resolves boolean feature flags from a concurrent override map first, then a fixed table of
 * defaults, and returns false for names found in neither. One rule ties two flags together:
 * scroll_delta_compensation reads as off whenever marker_based_occlusion resolves to true.
 */
package app.capture

import java.util.concurrent.ConcurrentHashMap

/**
 * Runtime feature flags with built-in defaults; [setOverride] replaces a
 * flag's default value.
 */
object FeatureFlags {

    private val overrides = ConcurrentHashMap<String, Boolean>()

    private val defaults: Map<String, Boolean> = mapOf(
        "ai_text_occlusion" to false,
        "keyboard_overlay_insets" to true,
        "scroll_delta_compensation" to true,
        "webview_occlusion_new_pipeline_enabled" to true,
        "marker_based_occlusion" to true,
        "webview_occlusion_diagnostics" to false,
        "marker_invalidate_on_arm" to true,
    )

    private fun defaultFor(flag: String): Boolean = defaults[flag] ?: false

    private fun isMarkerOcclusionEnabled(): Boolean =
        overrides["marker_based_occlusion"] ?: defaultFor("marker_based_occlusion")

    fun isEnabled(flag: String): Boolean {
        // scroll_delta_compensation is always off while marker-based occlusion is enabled.
        if (flag == "scroll_delta_compensation" && isMarkerOcclusionEnabled()) return false
        return overrides[flag] ?: defaultFor(flag)
    }

    /**
     * With the defaults in place, overriding scroll_delta_compensation to true has no effect until
     * marker_based_occlusion is overridden to false.
     */
    fun setOverride(flag: String, value: Boolean) {
        overrides[flag] = value
    }
}
