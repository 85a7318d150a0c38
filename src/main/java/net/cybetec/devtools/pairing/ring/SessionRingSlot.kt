package net.cybetec.devtools.pairing.ring

import java.time.Instant

import kotlinx.serialization.Serializable

import net.cybetec.devtools.data.Iso8601InstantSerializer

/**
 * Single entry in the session ring of signed-in accounts.
 */
@Serializable
data class SessionRingSlot(
    val userId: String,
    val email: String? = null,
    val displayName: String? = null,
    @Serializable(with = Iso8601InstantSerializer::class)
    val addedAt: Instant = Instant.now(),
    /**
     * Refresh token for this slot, kept so the slot can be restored
     * without a full re-login.
     */
    val refreshToken: String? = null,
    /** True when the user has to sign in again for this slot. */
    val needsReauth: Boolean = false,
) {
    /** Display label falling back to email then id prefix. */
    val label: String
        get() = displayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: email?.takeIf { it.isNotEmpty() }
            ?: userId.take(8)
}
