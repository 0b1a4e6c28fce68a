/*
 * Wraps a screen name so equality, hashing and printing all use its trimmed, root-locale lowercase
 * form.
 */
package occlusion2

import java.util.Locale

class ScreenName(
    val raw: String,
) {
    private val key = raw.trim().lowercase(Locale.ROOT)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenName) return false
        return key == other.key
    }

    override fun hashCode() = key.hashCode()

    override fun toString() = key
}
