package net.cybetec.devtools.pairing.directus

import java.time.Instant
import kotlinx.serialization.Serializable
import net.cybetec.devtools.data.cybetecJson
import net.cybetec.devtools.pairing.AuthProvider
import net.cybetec.devtools.pairing.UserSession

/**
 * Directus email/password fallback: request body encoding, strict response decoding,
 * session mapping and the attempt gate.
 */
public object DirectusAuthFallback {

    /**
     * Property names are the wire's snake_case keys. Every field except email must be present or
     * decode returns null. expires_in is in seconds and is added to the current time, so 900
     * expires fifteen minutes after mapping.
     */
    @Serializable
    public data class Response(
        val access_token: String,
        val refresh_token: String,
        val expires_in: Long,
        val user_id: String,
        val email: String? = null,
    )

    /**
     * Property names become the JSON keys "email" and "password".
     */
    @Serializable
    private data class RequestBody(val email: String, val password: String)

    /**
     * The serializer handles string escaping, so quotes in a password stay valid JSON.
     */
    public fun encodeBody(email: String, password: String): String =
        cybetecJson.encodeToString(RequestBody.serializer(), RequestBody(email, password))

    /** Attempt the fallback only on status 400. */
    public fun shouldAttempt(status: Int): Boolean = status == 400

    /** Returns null when decoding fails or either token is empty. */
    public fun decode(body: String): Response? =
        runCatching { cybetecJson.decodeFromString(Response.serializer(), body) }
            .getOrNull()
            ?.takeIf { it.access_token.isNotEmpty() && it.refresh_token.isNotEmpty() }

    /** Map to the shared session carrier tagged with the Directus wire. */
    public fun mapSession(response: Response, now: Instant = Instant.now()): UserSession =
        UserSession(
            accessToken = response.access_token,
            refreshToken = response.refresh_token,
            userId = response.user_id,
            email = response.email,
            expiresAt = now.plusSeconds(response.expires_in),
            authProvider = AuthProvider.DIRECTUS.wire,
        )
}
