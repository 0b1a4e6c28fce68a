/*
 * Value holder for a screen context: its id, its primary and overlay screens, a validity window
 * and a session epoch. Two instances are equal only when all seven fields match, and that
 * comparison relies on ScreenInfo2's own equals and on element-wise list equality.
 */
package app.session

class ScreenContext2(
    val contextId: Long,
    val primaryScreen: ScreenInfo2,
    val overlayScreens: List<ScreenInfo2>,
    val validFromNs: Long,
    val stableFromNs: Long?,
    val validToNs: Long?,
    val sessionEpoch: Long
) {
    override fun equals(other: Any?): Boolean {
        return this === other
                || other is ScreenContext2 && this.contextId == other.contextId && this.primaryScreen == other.primaryScreen && this.overlayScreens == other.overlayScreens && this.validFromNs == other.validFromNs && this.stableFromNs == other.stableFromNs && this.validToNs == other.validToNs && this.sessionEpoch == other.sessionEpoch
    }
    override fun hashCode(): Int {
        // Each field is folded in with a multiplier of 31, and a null stableFromNs or validToNs
        // contributes 0.
        return ((((((31 * contextId.hashCode() + primaryScreen.hashCode()) * 31
                + overlayScreens.hashCode()) * 31 + validFromNs.hashCode()) * 31
                + (stableFromNs?.hashCode() ?: 0)) * 31 + (validToNs?.hashCode() ?: 0)) * 31
                + sessionEpoch.hashCode())
    }
    override fun toString(): String {
        // The printed label is "ScreenContext", not the class name.
        return (((((((("ScreenContext(contextId=" + contextId) + ", primaryScreen=" + primaryScreen)
                + ", overlayScreens=" + overlayScreens) + ", validFromNs=" + validFromNs)
                + ", stableFromNs=" + stableFromNs) + ", validToNs=" + validToNs) + ", sessionEpoch=" + sessionEpoch) + ")")
    }
}
