package app.session

/**
 * Stand-in for the cipher of the stored app-key list (hidden in the first commit, like the list's
 * preference keys). It decodes nothing: AppKeyPersister never writes the list, so StoredListLoader
 * never reaches it.
 */
internal class StringDecryptor {
    @Suppress("UNUSED_PARAMETER")
    fun decrypt(value: String?, key: ByteArray): String = ""
}
