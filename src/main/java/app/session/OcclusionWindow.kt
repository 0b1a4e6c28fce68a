/*
 * Holds one occlusion span: its key, start time in seconds, an optional end and a list of
 * exclusions, with equality over all four fields.
 */
package app.session

internal class OcclusionWindow(
    val key: OcclusionKey,
    val startSeconds: Float,
    val endSeconds: Float?,
    val exclusions: List<String>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OcclusionWindow) return false

        if (key != other.key) return false
        // Float.compareTo counts NaN equal to NaN and 0.0 unequal to -0.0, matching Float.hashCode
        // below.
        if (startSeconds.compareTo(other.startSeconds) != 0) return false
        if (endSeconds as Any? != other.endSeconds) return false
        if (exclusions != other.exclusions) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + startSeconds.hashCode()
        // A null end hashes as 0.
        result = 31 * result + (endSeconds?.hashCode() ?: 0)
        result = 31 * result + exclusions.hashCode()
        return result
    }

    override fun toString(): String {
        return "OcclusionWindow(key=$key, startSeconds=$startSeconds, endSeconds=$endSeconds, exclusions=$exclusions)"
    }
}
