// Stand-in for the backend's token signer: HS256 JSON Web Tokens issued and checked by the stand-in backend.
package net.cybetec.devtools.stubs.backend

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** Signs and verifies compact HS256 JWTs with one secret. */
internal class Jwt(private val key: ByteArray) {

    fun sign(claims: JsonObject): String {
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64(claims.toString().toByteArray())
        return "$header.$body.${b64(mac("$header.$body"))}"
    }

    /** The claims of a well-signed, unexpired token, or null. */
    fun verify(token: String, nowSec: Long = nowSeconds()): JsonObject? {
        val parts = token.split(".")
        if (parts.size != 3) return null
        val expected = b64(mac("${parts[0]}.${parts[1]}"))
        if (!java.security.MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val claims = decodeClaims(token) ?: return null
        val exp = (claims["exp"] as? JsonPrimitive)?.longOrNull ?: return null
        return if (exp > nowSec) claims else null
    }

    private fun mac(input: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(input.toByteArray())

    companion object {
        fun nowSeconds(): Long = System.currentTimeMillis() / 1000

        fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /** Claims without checking the signature (to tell an expired token from a forged one). */
        fun decodeClaims(token: String): JsonObject? = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).jsonObject
        }.getOrNull()
    }
}
