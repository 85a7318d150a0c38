package net.cybetec.devtools.pairing

import kotlinx.serialization.Serializable

/**
 * Request body for the GoTrue refresh-token grant.
 */
@Serializable
internal data class RefreshGrantBody(
    val refresh_token: String,
)
