package net.cybetec.devtools.busybro.auth

/**
 * Supplies the bearer token the BusyBro chat sends to the backend.
 * Implementations include [net.cybetec.devtools.busybro.auth.SessionTokenProvider]
 * (a stored, refresh-rotated user session).
 */
interface BusyBroTokenProvider {
    /** The user id behind the token, or null when there is no session. */
    fun userId(): String?

    /** A current bearer, refreshed when the stored one is near or past its expiry. Null when there
     *  is no session or the refresh failed. */
    suspend fun freshToken(): String?

    /** Force a refresh and return the new bearer. Null when there is no session or the refresh
     *  itself fails. */
    suspend fun forceRefresh(): String?
}
