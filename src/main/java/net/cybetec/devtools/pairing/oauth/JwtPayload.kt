/*
 * Reads the claims in a JWT's second segment without checking its signature. Both public functions
 * split the token on dots, turn that segment into bytes with a bit-accumulating base64url decoder,
 * and parse the bytes as lenient JSON. They return null if any of these steps fails.
 */
package net.cybetec.devtools.pairing.oauth

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Dependency-free payload decoder for JWTs. The signature is not verified.
 */
object JwtPayload {
    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Decode the JWT payload (second segment, base64url) and return its claims.
     * Returns null if malformed.
     */
    fun decode(jwt: String): Map<String, Any>? {
        val parts = jwt.split(".")
        if (parts.size < 2) return null
        val data = base64UrlDecode(parts[1]) ?: return null
        val obj = runCatching { json.parseToJsonElement(String(data, Charsets.UTF_8)).jsonObject }
            .getOrElse { return null }
        val out = mutableMapOf<String, Any>()
        for ((k, v) in obj) {
            // Primitive claims are stored as their text, so a numeric claim 5 becomes "5". A JSON
            // null, a nested object or an array is stored as its JSON element instead.
            out[k] = runCatching { v.jsonPrimitive.contentOrNull }.getOrNull() ?: v
        }
        return out
    }

    /** The `sub` claim, or null. */
    fun sub(jwt: String): String? {
        val parts = jwt.split(".")
        if (parts.size < 2) return null
        val data = base64UrlDecode(parts[1]) ?: return null
        val obj = runCatching { json.parseToJsonElement(String(data, Charsets.UTF_8)).jsonObject }
            .getOrElse { return null }
        return obj["sub"]?.jsonPrimitive?.contentOrNull
    }

    // base64url → bytes (handles missing padding).
    private fun base64UrlDecode(input: String): ByteArray? {
        val s = input.trimEnd('=')
        var buffer = 0
        var bits = 0
        val out = mutableListOf<Byte>()
        for (ch in s) {
            val v = ALPHABET.indexOf(ch)
            if (v < 0) return null
            buffer = (buffer shl 6) or v
            bits += 6
            // Each character adds 6 bits, and a byte is emitted once 8 bits are pending. Four
            // characters give 24 bits and so 3 bytes; two characters give 12 bits, one byte and 4
            // unused bits.
            if (bits >= 8) {
                bits -= 8
                out.add(((buffer ushr bits) and 0xFF).toByte())
            }
        }
        return out.toByteArray()
    }
}
