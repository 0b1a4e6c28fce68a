package app.session

import android.content.SharedPreferences

/**
 * Stand-in for the writer of the stored app-key list that StoredListLoader reads. The first commit
 * hides that list's preference keys and its cipher (StringDecryptor), so this writes nothing and
 * StoredListLoader finds no list; callers take their fallbacks.
 */
internal object AppKeyPersister {
    @JvmField
    var preferences: SharedPreferences? = null

    @JvmField
    var decryptor: StringDecryptor? = null

    /** Would store the comma-joined app keys encrypted under the hidden keys. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun save(keys: String) = Unit
}
