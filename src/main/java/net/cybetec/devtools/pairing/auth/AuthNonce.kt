/*
 * Makes random nonce strings from SecureRandom and lowercase hex SHA-256 digests of UTF-8 text.
 */
package net.cybetec.devtools.pairing.auth

import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Charsets

object AuthNonce {
    private val CHARS =
        "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-._".toCharArray()
    private val random = SecureRandom()
    private val HEX = "0123456789abcdef".toCharArray()

    fun make(length: Int = 32): String {
        val bytes = ByteArray(length)
        random.nextBytes(bytes)
        val sb = StringBuilder(length)
        for (i in 0 until length) {
            // Masking turns the signed byte into 0..255 before taking it modulo the 65 symbols, so
            // byte -1 gives 255 % 65 = 60, which is 'Y'.
            val idx = (bytes[i].toInt() and 0xFF) % CHARS.size
            sb.append(CHARS[idx])
        }
        return sb.toString()
    }

    fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            val v = b.toInt() and 0xFF
            // High nibble first, so byte 0xAB becomes "ab", and 32 digest bytes give 64
            // characters.
            sb.append(HEX[v ushr 4])
            sb.append(HEX[v and 0x0F])
        }
        return sb.toString()
    }
}
