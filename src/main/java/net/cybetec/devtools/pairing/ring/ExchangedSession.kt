package net.cybetec.devtools.pairing.ring

/**
 * The session a parked-refresh exchange hands back.
 */
data class ExchangedSession(val accessToken: String, val refreshToken: String, val expiresIn: Long)
