package net.cybetec.devtools.pairing.refresh

import net.cybetec.devtools.pairing.TokenResponse

/**
 * Exchanges a refresh token for a new [TokenResponse].
 */
interface TokenRefreshCall {
    fun refresh(refreshToken: String): TokenResponse
}
