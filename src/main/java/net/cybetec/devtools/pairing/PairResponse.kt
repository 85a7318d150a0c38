package net.cybetec.devtools.pairing

import kotlinx.serialization.Serializable

/**
 * Response body of a pairing request.
 *
 * `name`, `transferred` and `entries_reattributed` are optional and fall back
 * to their defaults when absent.
 */
@Serializable
data class PairResponse(
    val token: String,
    val jti: String,
    val expires_at: String,
    val owner_user_id: String,
    val name: String? = null,
    val transferred: Boolean = false,
    val entries_reattributed: Long = 0,
)
