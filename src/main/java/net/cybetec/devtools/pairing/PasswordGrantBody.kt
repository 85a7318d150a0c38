package net.cybetec.devtools.pairing

import kotlinx.serialization.Serializable

/**
 * Request body for the GoTrue password grant.
 */
@Serializable
internal data class PasswordGrantBody(
    val email: String,
    val password: String,
)
