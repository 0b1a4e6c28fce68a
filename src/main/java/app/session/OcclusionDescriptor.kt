/*
 * Describes one occlusion effect, with blur radius and color defaulting to zero.
 */
package app.session

import occlusion2.EffectType

data class OcclusionDescriptor(
    val type: EffectType,
    val blurRadius: Int = 0,
    val color: Int = 0,
    val withoutGesture: Boolean
)
