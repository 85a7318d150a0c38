package net.cybetec.devtools.pairing

import kotlinx.serialization.Serializable

/**
 * Decoded GoTrue token success response.
 *
 * Field names follow GoTrue's snake_case (`access_token` / `refresh_token` / `expires_in`).
 * `expires_in` is the access-token lifetime in seconds. `user` is optional and defaults
 * to null when absent.
 */
@Serializable
data class TokenResponse(
    val access_token: String,
    val refresh_token: String,
    val expires_in: Long,
    val user: GoTrueUser? = null,
)
