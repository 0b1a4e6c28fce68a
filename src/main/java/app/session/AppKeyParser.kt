/*
 * Parses an app key that may start with a short region prefix, defaulting the region to us, and
 * keeps the first ten hex characters of SHA-256 digests of both the full input and the bare key.
 */
package app.session

import java.security.MessageDigest

class AppKeyParser(appKeyWithRegion: String) {
    var appKey: String = ""
    var region: String = "us"
    var appKeyWithRegionHash: String = ""
    var appKeyHash: String = ""

    init {

        val split = appKeyWithRegion.split("-")
        val first = split.firstOrNull()?.lowercase().orEmpty()

        // For example, "EU-abc-1" gives region eu and key abc-1, while "abcd-1" stays whole.
        if (first.length in 2..3 && first.all { it.isLetterOrDigit() } && split.size > 1) {
            region = first
            appKey = split.drop(1).joinToString("-")
        } else {
            appKey = appKeyWithRegion
        }

        appKeyWithRegionHash = MessageDigest.getInstance("SHA-256")
            .digest(appKeyWithRegion.toByteArray()).joinToString("") { String.format("%02x", it) }
            .take(10)
        appKeyHash = MessageDigest.getInstance("SHA-256")
            .digest(appKey.toByteArray()).joinToString("") { String.format("%02x", it) }
            .take(10)
    }
}
