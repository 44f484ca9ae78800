package config

import java.security.MessageDigest

class Sha256Hasher {
    private val hexDigits: CharArray = "0123456789ABCDEF".toCharArray()
    private val digest: MessageDigest = MessageDigest.getInstance("SHA-256")

    fun update(data: String) {
        // Kotlin encodes the string as UTF-8, so the hash does not depend on the platform charset.
        digest.update(data.toByteArray())
    }

    /** The digest of everything updated so far, in upper-case hex; the hasher then starts over. */
    fun hexDigest(): String {
        val raw = digest.digest()
        return buildString(raw.size * 2) {
            raw.forEach { byte ->
                val b = byte.toInt()
                append(hexDigits[(b shr 4) and 0xf])
                append(hexDigits[b and 0xf])
            }
        }
    }
}
