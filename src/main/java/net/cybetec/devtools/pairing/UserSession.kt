package net.cybetec.devtools.pairing

import java.time.Instant

/**
 * Active **user** session.
 *
 * Persisted by [UserSessionStore] under its own preferences file.
 */
data class UserSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    /** Email of the signed-in user. May be null. */
    val email: String?,
    val expiresAt: Instant,
    /** Best-effort name from the auth provider. */
    val displayName: String? = null,
    /** Id of the auth provider used for sign-in. */
    val authProvider: String? = null,
) {
    /**
     * Only the token pair and expiry change on refresh. userId, email, displayName and
     * authProvider carry over, so the label stays the same after a token refresh.
     */
    fun refreshed(accessToken: String, refreshToken: String, expiresAt: Instant): UserSession =
        copy(accessToken = accessToken, refreshToken = refreshToken, expiresAt = expiresAt)

    /** UI label: trimmed display name, else email, else the first 8 characters of the user id. */
    val label: String
        get() =
            displayName?.trim()?.ifEmpty { null }
                ?: email?.ifEmpty { null }
                ?: userId.take(8)
}
