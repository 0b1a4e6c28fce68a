/*
 * Produces a short fingerprint of a string: the first six lowercase hex characters of its SHA-256
 * digest, with toHex converting the bytes.
 */
package app.session

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class Sha256Hasher : Marker4 {
    fun hashPrefix(input: String?): String {
        if (input == null || input.isBlank()) return ""
        val hex = try {
            val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
            toHex(digest)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            // The fallback is a decimal hashCode, which may start with a minus sign.
            input.hashCode().toString()
        }
        return hex.substring(0, Math.min(hex.length, 6))
    }

    companion object {
        @JvmStatic
        fun toHex(data: ByteArray): String {
            val sb = StringBuilder(data.size * 2)
            for (b in data) {
                val hex = Integer.toHexString(b.toInt() and 0xFF)
                // Pads one-digit bytes, so 0x0A becomes "0a" and each byte takes two characters.
                if (hex.length == 1) sb.append('0')
                sb.append(hex)
            }
            return sb.toString()
        }
    }
}
