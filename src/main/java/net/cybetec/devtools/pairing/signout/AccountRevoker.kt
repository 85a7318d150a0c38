package net.cybetec.devtools.pairing.signout

/** Revokes an account's tokens on the backend when it is signed out. */
interface AccountRevoker {
    /** Ends the session behind the active account's [accessToken]; [scope] GLOBAL ends all of its sessions. */
    suspend fun revokeActive(accessToken: String, scope: SignOutScope = SignOutScope.LOCAL)

    /** Ends the session behind a parked account's [refreshToken]. */
    suspend fun revokeParked(refreshToken: String)
}
