package config

import java.security.MessageDigest

class Sha256Hasher {
    val hexChars: CharArray = "0123456789ABCDEF".toCharArray()
    val digest: MessageDigest = MessageDigest.getInstance("SHA-256")

    fun update(data: String) {
        // Kotlin encodes the string as UTF-8, so the hash does not depend on the platform charset.
        digest.update(data.toByteArray())
    }
}
