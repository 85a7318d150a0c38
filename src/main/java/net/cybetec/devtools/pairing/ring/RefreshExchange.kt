package net.cybetec.devtools.pairing.ring

/**
 * Exchanges a parked refresh token for a fresh session.
 */
fun interface RefreshExchange {
    fun exchange(refreshToken: String): ExchangedSession
}
